/*
 * Opens a USB printer as a connection and moves bytes over its bulk endpoints. connect checks the
 * device and registers permissionReceiver. If permission is already granted, it claims the
 * printer-class interface through openInterface; if not, it asks the user, and the grant broadcast
 * makes the receiver call connect again. The connection counts as established only when both an in
 * and an out bulk endpoint were found. The same receiver tears the connection down when this
 * device is detached, and disconnect releases the interface and unregisters the receiver.
 */
package com.prideza.sdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.prideza.sdk2.util.KLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UsbConnection extends BaseConnection {
    public UsbDevice device;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;

    public UsbConnection(Context context, UsbDevice device, ConnectionListenerInternal listener) {
        super(context, listener);
        this.device = device;
        this.connectType = ConnectType.USB_DEVICE;
    }

    @Override
    public void connect() {
        super.connect();
        if (null == device) {
            KLog.e("UsbDeviceConnection", "usb device is null");
            onConnectFailed();
            return;
        }
        // A device whose ids PrinterFinder.checkUsbDevicePidVid rejects fails before any receiver
        // is registered.
        if (!PrinterFinder.checkUsbDevicePidVid(device)) {
            KLog.e("UsbDeviceConnection", "invalid usb device productId or vendorId");
            onConnectFailed();
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The flag exists from Android 13; from Android 14 a receiver for an app's own action needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on the application context, which is the context disconnect unregisters
            // from.
            context.getApplicationContext().registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(permissionReceiver, intentFilter);
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            KLog.e("UsbDeviceConnection", "该设备没有UsbManager功能");
            onConnectFailed();
            return;
        }
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList(); //获取当前设备列表
        Iterator<UsbDevice> deviceIterator = deviceHashMap.values().iterator();
        // The given device is matched by equals against the system's current list, and the listed
        // instance is used from then on. A device that is no longer attached ends in the "usb
        // device not found" failure.
        if (deviceHashMap.size() > 0) {
            while (deviceIterator.hasNext()) {
                UsbDevice listed = deviceIterator.next();
                if (listed.equals(device)) {
                    device = listed;
                    if (usbManager.hasPermission(device)) {
                        // The endpoints and interface are cleared first, so values left from an
                        // earlier attempt cannot make a failed open look successful.
                        inEndpoint = null;
                        outEndpoint = null;
                        usbInterface = null;
                        try {
                            openInterface(usbManager, device);
                        } catch (Exception e) {
                            KLog.e("UsbDeviceConnection", e);
                        }
                        // openInterface only logs its failures, so success is judged by whether
                        // both endpoints were set.
                        if (null != inEndpoint && null != outEndpoint) {
                            onConnected();
                        } else {
                            onConnectFailed();
                        }
                        return;
                    } else {
                        int flag = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flag = PendingIntent.FLAG_MUTABLE;
                        }
                        // Explicit, by this app's package: a mutable PendingIntent may not wrap an
                        // implicit intent from Android 14.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flag);
                        // The user's answer comes back as an ACTION_USB_PERMISSION broadcast to
                        // permissionReceiver; connect returns without reporting any outcome until
                        // then.
                        usbManager.requestPermission(device, permissionIntent);
                    }
                    return;
                }
            }
        }
        KLog.e("UsbDeviceConnection", "usb device not found");
        onConnectFailed();
    }

    // Finds the printer-class interface, claims it and picks its bulk endpoints.
    public final void openInterface(UsbManager usbManager, UsbDevice device) {
        UsbConfiguration configuration;

        // The break leaves only the interface loop, so the scan goes on through later
        // configurations and keeps the last printer-class interface it finds.
        for (int i = 0; i < device.getConfigurationCount(); i++) {
            configuration = device.getConfiguration(i);
            for (int j = 0; j < configuration.getInterfaceCount(); j++) {
                UsbInterface iface = configuration.getInterface(j);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    usbInterface = iface;
                    break;
                } else {
                    KLog.i("UsbDeviceConnection", iface.toString());
                }
            }
        }
        if (null != usbInterface) {
            connection = usbManager.openDevice(device);
            if (null != connection) {
                // force is true, so the system detaches a kernel driver already bound to the
                // interface if needed.
                boolean result = connection.claimInterface(usbInterface, true);
                if (result) {
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        if (null == endpoint) {
                            continue;
                        }
                        // Only bulk endpoints are used; if several share a direction, the last one
                        // wins.
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = endpoint;
                            } else {
                                inEndpoint = endpoint;
                            }
                        }
                    }
                } else {
                    KLog.e("UsbDeviceConnection", "failed to claim usb interface");
                }
            } else {
                KLog.e("UsbDeviceConnection", "failed to open usb device");
            }
        } else {
            KLog.e("UsbDeviceConnection", "usb interface class(printer) not found");
        }
    }

    @Override
    public void disconnect() {
        // The interface is released and the device closed only when both were obtained; the fields
        // are cleared either way.
        if (null != usbInterface && null != connection) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example
            // after an earlier disconnect; the exception is logged and ignored.
            context.getApplicationContext().unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            KLog.e("UsbDeviceConnection", e);
        }
        super.disconnect();
    }

    @Override
    public int read(byte[] buffer) {
        if (isConnected() && null != connection && null != inEndpoint) {
            // Waits at most 200 ms and returns the byte count, or a negative value on timeout or
            // error. When not connected, it returns -1 without a transfer.
            return connection.bulkTransfer(inEndpoint, buffer, buffer.length, 200);
        }
        return -1;
    }

    @Override
    public void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        // An offset at or past the end of the buffer writes nothing.
        if (offset >= buffer.length) {
            return;
        }
        KLog.i("UsbDeviceConnection", "write " + length + " bytes");
        // The length is clamped to the bytes left after offset; for example, a 100-byte buffer
        // with offset 90 and length 20 sends 10 bytes.
        if (offset + length > buffer.length) {
            length = buffer.length - offset;
        }
        // From Android 9, bulkTransfer accepts an offset, so the whole range goes in one call. A
        // timeout of 0 waits without limit, and a negative result drops the connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isConnected() && null != connection && null != outEndpoint) {
                int sendSize = connection.bulkTransfer(outEndpoint, buffer, offset, length, 0);
                if (sendSize < 0) {
                    disconnect();
                }
            }
        } else {
            // On older versions the data is copied when a sub-range is needed and is sent in
            // 16384-byte chunks. A failed chunk drops the connection and skips the rest.
            final int MAX_SIZE = 16384;
            byte[] data = (offset != 0 || length != buffer.length) ? Arrays.copyOfRange(buffer, offset, offset + length) : buffer;
            for (int start = 0; start < data.length; start += MAX_SIZE) {
                int chunkLength = Math.min(MAX_SIZE, data.length - start);
                // The first chunk passes the whole array with length chunkLength, which avoids a
                // copy. For example, 40000 bytes go out as 16384, 16384 and 7232.
                byte[] partData = (start == 0) ? data : Arrays.copyOfRange(data, start, start + chunkLength);
                if (isConnected() && null != connection && null != outEndpoint) {
                    int writeSize = connection.bulkTransfer(outEndpoint, partData, chunkLength, 0);
                    if (writeSize < 0) {
                        disconnect();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The same action string is used for the receiver's filter and for the permission
     * PendingIntent, which is how the user's answer is routed back here.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            KLog.i(this.getClass().getName(), action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        KLog.d(this.getClass().getName(), "Allow USB Permission");
                        // The granted device replaces the stored one and connect runs again, this
                        // time taking the hasPermission path.
                        UsbConnection.this.device = device;
                        try {
                            connect();
                        } catch (Exception e) {
                            KLog.e("UsbDeviceConnection", e);
                            onConnectFailed();
                        }
                    } else {
                        KLog.i("UsbDeviceConnection", "permission denied for accessory ");
                        UsbConnection.this.onConnectFailed();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a detach of this same device while connected triggers a disconnect.
                if (null != device && device.equals(UsbConnection.this.device)) {
                    if (UsbConnection.this.connected) {
                        KLog.i("UsbDeviceConnection", "USB Device Detached");
                        disconnect();
                    }
                }
            }
        }
    };

}
