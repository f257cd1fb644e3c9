/*
 * Connects to a USB accessory, asking for permission first when needed, and turns the opened file
 * descriptor into the input and output streams of BaseConnection. connect registers
 * usbPermissionReceiver, finds the stored accessory in the attached list, and either opens it or
 * requests permission. When permission is granted, the receiver calls connect again, and it then
 * takes the open path. Once open, the connection sends a serial configuration command before
 * reporting itself connected. A detach broadcast for the same accessory while connected
 * disconnects it.
 */
package com.prideza.sdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.prideza.sdk2.util.KLog;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryConnection extends BaseConnection {
    public static final String TAG = "com.prideza.sdk2.a0";
    /**
     * Replaced by the matching instance from the attached list in connect, or by the accessory
     * carried in a granted permission broadcast.
     */
    public UsbAccessory usbAccessory;
    /**
     * Owns the file descriptor that both streams use; disconnect closes it and sets it to null.
     */
    public ParcelFileDescriptor accessoryDescriptor;
    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // Locks the receiver object itself, so two permission results are handled one
                // after the other.
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {//user choose YES for your previously popup window asking for grant
                        KLog.d(TAG, "Allow USB Permission"+accessory );
                        usbAccessory=accessory;
                        try {
                            connect();
                        } catch (Exception e) {
                            KLog.e(TAG, e);
                            onOpenFailed();
                        }
                    } else {//user choose NO for your previously popup window asking for grant permission for this usb device
                        KLog.d(TAG, "permission denied for accessory " + accessory);
                        onPermissionDenied();
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory removedAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                // Detach broadcasts for other accessories, or arriving while not connected, are
                // ignored.
                if (removedAccessory != null && removedAccessory.equals(usbAccessory)&&connected ) {
                    KLog.d(getClass().getName(), "USB Device Detached");
                    disconnect();
                }
            }
        }
    };
    /**
     * Only stores the accessory; no receiver is registered and no I/O happens until connect.
     */
    public UsbAccessoryConnection(Context context, UsbAccessory usbAccessory, ConnectionListenerInternal listenerInternal) {
        super(context, listenerInternal);
        this.connectType = ConnectType.USB_ACCESSORY;
        this.usbAccessory = usbAccessory;
    }

    private void onPermissionDenied() {
        onConnectFailed();
    }

    private void onOpenFailed() {
        onConnectFailed();
    }

    /**
     * Returns true for every input, so connect always searches the attached accessory list.
     */
    public final boolean isAccessoryAttached(UsbManager usbManager, UsbAccessory accessory) {
        return true;
    }

    @Override
    public void connect() {
        super.connect();
        if (usbAccessory == null) {
            KLog.e(TAG,"usbAccessory is null");
            onConnectFailed();
            return;
        }

        //one is for user granted permission for operating the usb device , the other is for usb device detached irregular
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // The flag exists from Android 13; from Android 14 a receiver for an app's own action needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbPermissionReceiver, filter);
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (isAccessoryAttached(usbManager, usbAccessory)) {
            // The list is null while no accessory is attached.
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            for (UsbAccessory accessory : accessories == null ? new UsbAccessory[0] : accessories) {
                // Accessories are compared with equals, and the instance from the system list
                // replaces the stored one before it is opened.
                if (accessory.equals(usbAccessory)) {
                    usbAccessory=accessory;

                    if (usbManager.hasPermission(accessory)) {
                        try {
                            // An exception from openAccessory is only logged; the descriptor then
                            // stays null and the null check below reports the failure.
                            this.accessoryDescriptor = usbManager.openAccessory(usbAccessory);
                        } catch (Exception e){
                            KLog.e(TAG, e);
                        }
                        if (accessoryDescriptor != null) {
                            FileDescriptor fd = accessoryDescriptor.getFileDescriptor();
                            // Both streams wrap the same descriptor, so closing
                            // accessoryDescriptor ends reads and writes alike.
                            this.inputStream = new FileInputStream(fd);
                            this.outputStream = new FileOutputStream(fd);
                            if (inputStream != null) {
                                // The configuration is written before onConnected, so it is the
                                // first data sent on the link. These arguments produce the command
                                // bytes 48, 9, 3, 0, 0.
                                configureSerialPort(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                                onConnected();
                            } else {
                                KLog.e(UsbAccessoryConnection.class.getName(), "inputstream or ouputstream is null");
                                disconnect();
                            }
                        } else {
                            KLog.e(UsbAccessoryConnection.class.getName(), "ParcelFileDescriptor is null");
                            onConnectFailed();
                        }
                        // Returning here keeps an accessory that already has permission from also
                        // getting a permission request.
                        return;
                    }
                    // From Android 12 (S) a PendingIntent must state its mutability. It is made
                    // mutable because UsbManager adds the accessory and the granted flag as extras
                    // to the broadcast.
                    int flag = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flag |= PendingIntent.FLAG_MUTABLE;
                    }
                    Intent permissionRequest = new Intent("com.android.example.USB_PERMISSION");
                    // Limiting the broadcast to this package lets the receiver, which is
                    // registered as not exported from Android 13, receive it.
                    permissionRequest.setPackage(context.getPackageName());
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, flag);
                    // The answer arrives as a USB_PERMISSION broadcast to usbPermissionReceiver,
                    // which then calls connect again.
                    usbManager.requestPermission(accessory, permissionIntent);

                    return;
                }
            }
            // Reached when no attached accessory equals the stored one, including when the list is
            // empty.
            KLog.e(TAG, "usb accessory not found");
            onConnectFailed();
        } else {
            KLog.e(UsbAccessoryConnection.class.getName(), "Usb accessory not matches or not attach");
            onConnectFailed();
        }
    }

    @Override
    public void disconnect() {
        // super.disconnect() runs first: closing the descriptor ends the reader's read, which
        // while still connected would count as a lost link. An IllegalArgumentException from
        // unregistering a receiver that is not registered is logged.
        super.disconnect();
        try {
            if (accessoryDescriptor != null) {
                accessoryDescriptor.close();
            }
            accessoryDescriptor = null;
            context.unregisterReceiver(usbPermissionReceiver);

        } catch (IllegalArgumentException | IOException e) {
            KLog.e(TAG, e);
        }
    }

    /**
     * Builds a 5-byte command. Byte 1 holds the baud rate code. In byte 2, bits 0-1 hold the data
     * bits, bit 2 is parity, bits 3-5 are stop bits and bit 6 is flow control. Bytes 3 and 4 are
     * zero. Example: 115200, 8, parity 1, stop 0, flow 0 gives code 9; the format is 3; parity 1
     * clears bit 2, leaving 3; stop 0 clears bits 3-5, leaving 3; flow 0 clears bit 6, leaving 3.
     */
    public void configureSerialPort(int baudRate, byte dataBits, byte parity, byte stopBits, byte flowControl) {
        byte[] cmd = new byte[5];
        cmd[0] = 48;
        switch (baudRate) {
            case 300:
                cmd[1] = 0;
                break;
            case 600:
                cmd[1] = 1;
                break;
            case 1200:
                cmd[1] = 2;
                break;
            case 2400:
                cmd[1] = 3;
                break;
            case 4800:
                cmd[1] = 4;
                break;
            // Any baud rate not listed falls to the default and gets the same code as 9600.
            case 9600:
            default:
                cmd[1] = 5;
                break;
            case 19200:
                cmd[1] = 6;
                break;
            case 38400:
                cmd[1] = 7;
                break;
            case 57600:
                cmd[1] = 8;
                break;
            case 115200:
                cmd[1] = 9;
                break;
            case 230400:
                cmd[1] = 10;
                break;
            case 460800:
                cmd[1] = 11;
                break;
            case 921600:
                cmd[1] = 12;
        }

        byte format;
        // Data bits other than 5, 6 or 7 are treated as 8.
        switch (dataBits) {
            case 5:
                format = 0;
                break;
            case 6:
                format = 1;
                break;
            case 7:
                format = 2;
                break;
            case 8:
            default:
                format = 3;
        }

        byte config;
        // Only parity value 2 sets bit 2; every other value clears it.
        switch (parity) {
            case 2:
                config = (byte) (format | 4);
                break;
            default:
                config = (byte) (format & ~4);
        }

        // Stop bit values 1 to 4 set bits 3-5 to 001, 011, 101 or 111; any other value clears
        // them.
        switch (stopBits) {
            case 1:
                format = (byte) (config | 0x08);
                break;
            case 2:
                format = (byte) (config | 0x18);
                break;
            case 3:
                format = (byte) (config | 0x28);
                break;
            case 4:
                format = (byte) (config | 0x38);
                break;
            default:
                format = (byte) (config & ~0x38);
        }

        switch (flowControl) {
            case 1:
                cmd[2] = (byte) (format | 0x40);
                break;
            default:
                cmd[2] = (byte) (format & ~0x40);
        }

        cmd[3] = 0;
        cmd[4] = 0;

        // A write failure is only logged, and the caller is not told that the configuration was
        // not sent.
        try {
            this.write(cmd);
        } catch (IOException e) {
            KLog.e(TAG, e);
        }
    }
}
