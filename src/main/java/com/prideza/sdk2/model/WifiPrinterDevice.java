package com.prideza.sdk2.model;

public class WifiPrinterDevice extends PrinterDevice {
    private final String ip;
    private final int port;

    public WifiPrinterDevice(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String getPrinterName() {
        return ip + ":" + port;
    }
}
