/*
 * A printer reached through a serial port path at a given baud rate; the path doubles as its name.
 */
package com.prideza.sdk2.model;

public class SerialPortPrinterDevice extends PrinterDevice {
    private final String path;
    private final int baudRate;

    /**
     * Both values are kept as given; nothing here checks the path or the baud rate.
     */
    public SerialPortPrinterDevice(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    public String getPath() {
        return path;
    }

    public int getBaudRate() {
        return baudRate;
    }

    @Override
    public String getPrinterName() {
        return path;
    }
}
