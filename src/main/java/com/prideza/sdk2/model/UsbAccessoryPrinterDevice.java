/*
 * A printer attached as a USB accessory, named by the accessory's manufacturer and model.
 */
package com.prideza.sdk2.model;

import android.hardware.usb.UsbAccessory;

public class UsbAccessoryPrinterDevice extends PrinterDevice {
    private final UsbAccessory usbAccessory;

    public UsbAccessoryPrinterDevice(UsbAccessory usbAccessory) {
        this.usbAccessory = usbAccessory;
    }

    public UsbAccessory getUsbAccessory() {
        return usbAccessory;
    }

    @Override
    public String getPrinterName() {
        // Null without an accessory; a null manufacturer or model shows up as the text "null" in
        // the name.
        return usbAccessory == null ? null : usbAccessory.getManufacturer() + " " + usbAccessory.getModel();
    }
}
