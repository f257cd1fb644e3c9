package com.prideza.sdk2.model;

import android.hardware.usb.UsbDevice;

public class UsbPrinterDevice extends PrinterDevice {
    private final UsbDevice usbDevice;

    public UsbPrinterDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * The product name, or the device path when the device reports none; null without a device.
     */
    @Override
    public String getPrinterName() {
        if (usbDevice == null) {
            return null;
        }
        String name = usbDevice.getProductName();
        return name != null ? name : usbDevice.getDeviceName();
    }
}
