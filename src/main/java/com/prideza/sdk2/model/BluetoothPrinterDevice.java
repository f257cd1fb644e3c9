/*
 * Wraps a scanned Bluetooth device and its signal strength as a printer, named by the device's
 * name or, failing that, its address.
 */
package com.prideza.sdk2.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

public class BluetoothPrinterDevice extends PrinterDevice {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public BluetoothPrinterDevice(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The device's name, or its address when it has none.
     */
    @SuppressLint("MissingPermission")
    @Override
    public String getPrinterName() {
        // The name is null when the device has reported none, so the address stands in as the
        // printer's label.
        String name = bluetoothDevice.getName();
        return name != null ? name : bluetoothDevice.getAddress();
    }
}
