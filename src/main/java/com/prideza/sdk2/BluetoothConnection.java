/*
 * Connects to a printer over Bluetooth and carries bytes both ways, using classic RFCOMM or BLE
 * GATT depending on the type the remote device reports. connect runs the setup on a pool thread.
 * The classic path hands socket streams to the base class, while the GATT path discovers a fixed
 * service, keeps its write characteristic and subscribes to notifications. Notifications are
 * appended to receiveBuffer under this object's monitor, and read blocks on that monitor until
 * data arrives or disconnect wakes it. In read and write, whether gatt is null decides which
 * transport is used.
 */
package com.prideza.sdk2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothConnection extends BaseConnection {
    public final String address;
    /**
     * Service record UUID passed when creating the RFCOMM socket in connectClassic.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothSocket socket;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Bytes received by notification and not yet read. The GATT callback thread and the reader
     * share it, and it is replaced only inside blocks synchronized on this object.
     */
    public volatile byte[] receiveBuffer = null;

    /**
     * True from connectGatt until the link reports connected or disconnected, so a disconnect
     * during setup is reported as a failed connect rather than as a dropped link.
     */
    public boolean bleConnecting = false;

    public BluetoothConnection(Context context, String address, ConnectionListenerInternal listener) {
        super(context, listener);
        this.connectType = ConnectType.BLUETOOTH;
        this.address = address;
        // A null or empty address is rejected only after the base constructor has already run.
        if (address == null || address.length() == 0) {
            throw new NullPointerException("device.obj is null");
        }
    }

    @Override
    public void connect() {
        super.connect();
        // Runs off the caller's thread because the classic socket connect blocks until it succeeds
        // or fails.
        ThreadPool.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        if (BluetoothConnection.this.isConnected()) {
                            BluetoothConnection.this.disconnect();
                        }
                        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        final BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
                        int deviceType = remoteDevice.getType();
                        // Only LE-only devices use GATT; classic and dual-mode devices take the
                        // RFCOMM socket path.
                        if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) { //BLE
                            connectGatt(remoteDevice);
                        } else { //BT classic and Dual
                            connectClassic(remoteDevice);
                        }
                    }
                }
        );
    }


    @Override
    public void disconnect() {
        super.disconnect();
        bleConnecting = false;
        try {
            if (null != socket) {
                socket.close();
                socket = null;
            }
        } catch (Exception ignored) {
        }
        if (null != gatt) {
            // gatt.disconnect and clearing the field are posted to the main scheduler, so gatt can
            // still be non-null for a moment after this method returns.
            ThreadPool.onMainScheduler(new Runnable() {
                @Override
                public void run() {
                    gatt.disconnect();
                    gatt = null;
                }
            });
            // Wakes a reader blocked in read's wait so that it rechecks connected instead of
            // waiting for data that will not come.
            synchronized (this) {
                notify();
            }
        }
        writeCharacteristic = null;
        // The receiver is registered only on the classic path. Unregistering one that is not
        // registered throws IllegalArgumentException, which is ignored here.
        try {
            context.unregisterReceiver(aclReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the registered actions, only an ACL disconnect is acted on, and only for this
            // connection's address while it is connected.
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDevice != null && btDevice.getAddress().equals(address)) {
                        if (connected) {
                            disconnect();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        //蓝牙经典接口
        if (null == gatt) {
            return super.read(buffer, byteOffset, byteCount);
        }

        // This is the same monitor that onCharacteristicChanged and disconnect notify, so no
        // notification can slip in between the empty check and the wait.
        synchronized (this) {
            try {
                if (null == receiveBuffer || receiveBuffer.length <= 0) {
                    //如果缓存数据没有数据，挂起线程，等收到数据通知后再继续执行
                    wait();
                    // After waking, a link that is still connected retries the read recursively;
                    // after a disconnect the read returns 0 bytes.
                    if (connected) {
                        return read(buffer, byteOffset, byteCount);
                    } else {
                        return 0;
                    }
                } else if (receiveBuffer.length <= byteCount) {
                    //如果缓存数据的长度小于需要读取的数据长度时，把全部数据返回
                    System.arraycopy(receiveBuffer, 0, buffer, byteOffset, receiveBuffer.length);
                    int size = receiveBuffer.length;
                    receiveBuffer = null;
                    return size;
                } else {
                    //如果缓存数据的长度大于需要读取的数据长度时，把需要读取长度的数据返回，剩余数据保存在缓存数据中
                    System.arraycopy(receiveBuffer, 0, buffer, byteOffset, byteCount);
                    receiveBuffer = Arrays.copyOfRange(receiveBuffer, byteCount, receiveBuffer.length);
                    // For example, with 30 buffered bytes and byteCount 20, the read returns 20
                    // and leaves 10 for the next read.
                    return byteCount;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        // Only an interrupted wait gets here: the reader was cancelled, so the read ends with the
        // interrupt kept.
        throw new InterruptedIOException();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int byteOffset, int byteLength) throws IOException {
        // A null or empty buffer writes nothing on either transport.
        if (null != buffer && buffer.length > 0) {
            if (null == gatt) {
                super.write(buffer, byteOffset, byteLength);
                return;
            }
            // Data is split into 20-byte characteristic values; for example, 45 bytes go out as
            // 20, 20 and 5.
            final int MAX_SIZE = 20;
            try {
                // A copy is made only when a sub-range is requested, so chunk offsets within data
                // always start at 0.
                byte[] data = (byteOffset != 0 || byteLength != buffer.length) ? Arrays.copyOfRange(buffer, byteOffset, byteOffset + byteLength) : buffer;
                for (int start = 0; start < data.length; start += MAX_SIZE) {
                    int chunkLength = Math.min(MAX_SIZE, data.length - start);
                    // A single chunk that covers all the data is sent without copying.
                    byte[] partData = (start == 0 && chunkLength == data.length) ? data : Arrays.copyOfRange(data, start, start + chunkLength);
                    if (isConnected() && null != this.gatt && null != this.writeCharacteristic) {
                        writeCharacteristic.setValue(partData);
                        boolean result;
                        // Each chunk is retried every 5 ms until the stack accepts the write or
                        // the link is no longer connected. The sleep also paces successive chunks.
                        do {
                            result = gatt.writeCharacteristic(writeCharacteristic);
                            Thread.sleep(5);
                        } while (!result && isConnected());
                    } else {
                        // If the link, gatt or characteristic is gone, the connection is torn down
                        // instead of sending this chunk.
                        disconnect();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted sleep abandons the rest of the data and drops the connection.
                e.printStackTrace();
                disconnect();
            }
        }
    }

    public final void connectGatt(BluetoothDevice device) {
        KLog.i("BluetoothConnection", "connect bluetooth ble: " + device.getAddress());
        bleConnecting = true;
        // autoConnect is false, so the stack makes a direct attempt. The outcome arrives in
        // gattCallback.
        device.connectGatt(context, false, gattCallback);
    }

    /**
     * Drives the BLE handshake: the connected state starts service discovery, discovery wires up
     * the characteristics, and notifications feed receiveBuffer.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            KLog.i("onConnectionStateChange " + newState);
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: //0x02
                    bleConnecting = false;
                    // Discovery goes on asynchronously in onServicesDiscovered. If it cannot even
                    // start, the link is closed and the connect fails.
                    if (!gatt.discoverServices()) {
                        gatt.disconnect();
                        gatt.close();
                        onConnectFailed();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED: //0x00
                    // A disconnect while still connecting means the attempt failed; a link that
                    // had finished setup is torn down through disconnect.
                    gatt.close();
                    if (bleConnecting) {
                        onConnectFailed();
                    } else if (connected) {
                        disconnect();
                    }
                    bleConnecting = false;
                    break;
                // Intermediate states such as connecting or disconnecting are also reported as a
                // failed connect.
                default:
                    onConnectFailed();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            KLog.i("onServicesDiscovered");
            // A missing service list, expected service, write characteristic or notify
            // characteristic each disconnects the link and reports failure before any field is
            // set.
            List<BluetoothGattService> services = gatt.getServices();
            if (services == null || services.isEmpty()) {
                KLog.e("no ble service.");
                gatt.disconnect();
                onConnectFailed();
                return;
            }
            String serviceUUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
            if (service == null) {
                KLog.e("service not found: " + serviceUUID);
                gatt.disconnect();
                onConnectFailed();
                return;
            }
            String characteristicID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString(characteristicID));
            if (writeCharacteristic == null) {
                KLog.e("write characteristic not found: " + characteristicID);
                gatt.disconnect();
                onConnectFailed();
                return;
            }
            characteristicID = "49535343-1e4D-4bd9-ba61-23c647249616";
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UUID.fromString(characteristicID));
            if (notifyCharacteristic == null) {
                KLog.e("notify characteristic not found: " + characteristicID);
                gatt.disconnect();
                onConnectFailed();
                return;
            }
            // Enables local delivery of notifications to onCharacteristicChanged, which fills
            // receiveBuffer, and writes the client configuration descriptor so that the
            // peripheral starts sending them.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
            // These fields are assigned only after every lookup succeeds; from here on, read and
            // write take the GATT path.
            BluetoothConnection.this.gatt = gatt;
            BluetoothConnection.this.writeCharacteristic = writeCharacteristic;
            onConnected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            final byte[] data = characteristic.getValue();
            if (null != data && data.length > 0) {
                synchronized (BluetoothConnection.this) {
                    //把读取到的数据保存到接收数据缓存里
                    if (null == receiveBuffer || receiveBuffer.length == 0) {
                        receiveBuffer = data;
                    } else {
                        byte[] buf = new byte[receiveBuffer.length + data.length];
                        System.arraycopy(receiveBuffer, 0, buf, 0, receiveBuffer.length);
                        System.arraycopy(data, 0, buf, receiveBuffer.length, data.length);
                        receiveBuffer = buf;
                    }
                    //通知read函数，有数据到达了
                    BluetoothConnection.this.notify();
                }
            }
        }
    };

    public final void connectClassic(BluetoothDevice device) {
        KLog.i("BluetoothConnection", "connect bluetooth classic: " + device.getAddress());
        // Clearing gatt makes read and write use the socket streams that are set below.
        this.gatt = null;
        if (connected) {
            disconnect();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered before connecting so that an ACL disconnect for this address tears the
        // connection down.
        context.registerReceiver(aclReceiver, intentFilter);
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            KLog.e("BluetoothConnection", e);
        }
        if (null == socket) {
            KLog.e("BluetoothConnection", "BluetoothSocket is null");
            onConnectFailed();
            return;
        }
        try {
            // Blocks until the socket connects or throws. Any failure closes the socket and
            // reports a failed connect.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            onConnected();
        } catch (Exception ex) {
            try {
                socket.close();
            } catch (Exception ignored) {
                KLog.e("BluetoothConnection", ignored);
            }
            onConnectFailed();
        }
    }
}
