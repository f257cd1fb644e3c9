package com.prideza.sdk2;

/**
 * The link a printer is reached over.
 */
public enum ConnectType {
    BLUETOOTH,
    USB_DEVICE,
    USB_ACCESSORY,
    WIFI,
    SERIAL_PORT
}
