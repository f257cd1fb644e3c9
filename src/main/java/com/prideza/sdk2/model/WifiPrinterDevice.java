package com.prideza.sdk2.model;

public class WifiPrinterDevice extends PrinterDevice {
    private final String ip;
    private final int port;
    private final String mac;

    public WifiPrinterDevice(String ip, int port) {
        this(ip, port, null);
    }

    /**
     * A printer found by the Wi-Fi search, which also tells its MAC, the name the UDP settings use.
     */
    public WifiPrinterDevice(String ip, int port, String mac) {
        this.ip = ip;
        this.port = port;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * "AA:BB:CC:DD:EE:FF", or null when the printer was given by address only.
     */
    public String getMac() {
        return mac;
    }

    @Override
    public String getPrinterName() {
        return ip + ":" + port;
    }
}
