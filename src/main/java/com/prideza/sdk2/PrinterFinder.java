/*
 * Finds printers on USB accessory, USB device, serial port, Bluetooth and the local network, and
 * reports each one found to a SearchPrinterResultListener, with onSearchCompleted after each
 * source. The USB and serial sources are read directly from system services or the serial port
 * list. Bluetooth uses classic discovery through the bleReceiver broadcast receiver. The network
 * search is a UDP broadcast that collects replies for about one second. The Bluetooth state
 * (isSearchingBluetooth, bluetoothListener, scanCallback) lives in fields that startScanBluetooth
 * fills and stopSearchDevice clears, so one PrinterFinder runs one Bluetooth search at a time.
 */
package com.prideza.sdk2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.serialport.SerialPortFinder;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PrinterFinder {

    private static final String TAG = "PrinterFinder";
    /**
     * True only between startDiscovery in startScanBluetooth and stopSearchDevice; bleReceiver
     * drops ACTION_FOUND results and mHandler ignores its message unless this is set.
     */
    private boolean isSearchingBluetooth = false;
    /**
     * Receives Bluetooth results and completion. It is also stored while waiting for the adapter
     * to turn on, so the STATE_ON branch of bleReceiver can restart the scan with it;
     * stopSearchDevice sets it to null.
     */
    private SearchPrinterResultListener bluetoothListener;
    /**
     * Created lazily by getScanCallback; stopSearchDevice passes it to stopScan and then drops it,
     * so the next call builds a new one.
     */
    private ScanCallback scanCallback;

    /**
     * Returns false at the first permission not granted. From Android 12 (S) BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are required as well as BLUETOOTH and fine location. Needs
     * PrinterContentProvider.context to be set.
     */
    private boolean checkBluetoothPermission() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        Context context = PrinterContentProvider.context;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private final int MSG_SEARCH_COMPLETE = 1020;
    /**
     * Built with no Looper argument, so it uses the Looper of the thread that constructs
     * PrinterFinder, and that thread must have one. The isSearchingBluetooth check turns a message
     * that arrives after stopSearchDevice into a no-op, and stopSearchDevice also removes any
     * pending one.
     */
    private final Handler mHandler = new Handler(message -> {
        if (message.what == MSG_SEARCH_COMPLETE && isSearchingBluetooth) {
            isSearchingBluetooth = false;
            stopSearchDevice();
            // search complete
            if (bluetoothListener != null) {
                bluetoothListener.onSearchCompleted();
            }
        }
        return true;
    });

    /**
     * Matches the device against a fixed table of vendor and product id pairs. The last entry
     * accepts a product id range, inclusive at both ends: vid 0x0512 with pid 0x10A0 matches,
     * while pid 0x1100 does not.
     */
    public static boolean checkUsbDevicePidVid(UsbDevice device) {
        int pid = device.getProductId();
        int vid = device.getVendorId();
        return ((vid == 0x8866 && pid == 0x0100)
                || (vid == 1137 && pid == 0x0055)
                || (vid == 0x1A86 && pid == 0x7584)
                || (vid == 0x6868 && pid == 0x0100)
                || (vid == 0x6868 && pid == 0x0200)
                || (vid == 0x6868 && pid == 0x0300)
                || (vid == 0x6868 && pid == 0x0400)
                || (vid == 0x6868 && pid == 0x0500)
                || (vid == 0x6868 && pid == 0x0600)
                || (vid == 0x1CBE && pid == 0x0002)
                || (vid == 0x0512 && pid >= 0x1080 && pid <= 0x10FF));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if (null == scanCallback) {

            scanCallback = new ScanCallback() {

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult scanResult) {
                    super.onScanResult(callbackType, scanResult);
                    if (bluetoothListener != null) {
                        bluetoothListener.onSearchBluetoothPrinter(new BluetoothPrinterDevice(scanResult.getDevice(), scanResult.getRssi()));
                    }
                }
            };
        }
        return scanCallback;
    }

    private List<UsbAccessory> getUsbAccessoryList() {
        List<UsbAccessory> list = new ArrayList<>();
        Context context = PrinterContentProvider.context;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getAccessoryList returns null when nothing is attached, so the null check yields an
        // empty list instead of an exception.
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories != null && accessories.length > 0) {
            for (UsbAccessory accessory : accessories) {
                list.add(accessory);
            }
        }
        return list;
    }

    private List<UsbDevice> getUsbDeviceList() {
        List<UsbDevice> list = new ArrayList<>();
        UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
        // Only devices that pass checkUsbDevicePidVid are kept; an empty device map gives an empty
        // list.
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        if (deviceMap.size() > 0) {
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                if (checkUsbDevicePidVid(device)) {
                    list.add(device);
                }
            }
        }

        return list;
    }

    private List<String> getSerialPathList() {
        List<String> list = new ArrayList<>();
        // Any exception from the serial port finder is swallowed, and the method then returns an
        // empty list.
        try {
            String[] ports = new SerialPortFinder().getAllDevicesPath();
            if (ports != null) {
                Collections.addAll(list, ports);
            }
        } catch (Exception e) {
        }
        return list;
    }

    @SuppressLint("MissingPermission")
    private void startScanBluetooth(SearchPrinterResultListener listener) {
        if (null == listener) {
            return;
        }
        Context context = PrinterContentProvider.context;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            KLog.i(TAG, "This device does not support bluetooth");
            listener.onSearchCompleted();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an Activity, such as the provider's context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // keep the listener so the scan can start once bluetooth is turned on
            this.bluetoothListener = listener;
            //注册bleReceiver接收系统蓝牙打开关闭广播
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bleReceiver, filter);
            return;
        }
        KLog.i(TAG, "start scan bluetooth.");

        // A discovery already running is cancelled so that startDiscovery starts a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        isSearchingBluetooth = true;
        this.bluetoothListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(bleReceiver, filter);

    }

    /**
     * The USB accessory, USB device and serial cases run on the caller's thread and call
     * onSearchCompleted before returning. The Bluetooth case reports later through bleReceiver.
     * The WIFI case runs on ThreadPool and returns at once.
     */
    public void searchPrinters(ConnectType connectType, SearchPrinterResultListener listener) {
        if (null == listener) {
            return;
        }
        switch (connectType) {
            case USB_ACCESSORY:
                List<UsbAccessory> usbAccessories = getUsbAccessoryList();
                for (UsbAccessory usbAccessory : usbAccessories) {
                    listener.onSearchUsbPrinter(new UsbAccessoryPrinterDevice(usbAccessory));
                }

                listener.onSearchCompleted();
                break;
            case USB_DEVICE:
                List<UsbDevice> usbDevices = getUsbDeviceList();
                for (UsbDevice usbDevice : usbDevices) {
                    if (checkUsbDevicePidVid(usbDevice)) {
                        listener.onSearchUsbPrinter(new UsbPrinterDevice(usbDevice));
                    }
                }
                listener.onSearchCompleted();
                break;
            case SERIAL_PORT:
                List<String> serialPortList = getSerialPathList();
                for (String path : serialPortList) {
                    // Every serial path is reported at 9600 baud without probing whether a printer
                    // is there.
                    listener.onSearchSerialPortPrinter(new SerialPortPrinterDevice(path, 9600));
                }
                // searchComplete
                listener.onSearchCompleted();
                break;
            case BLUETOOTH:
                startScanBluetooth(listener);
                break;
            case WIFI:
                // searching network printers.
                ThreadPool.submit(() -> {
                    UdpClient udpClient = new UdpClient();
                    try {
                        udpClient.openMonitor(3000, data -> {
                            WifiPrinterDevice device = WifiSearchMessage.parseResponse(data);
                            if (device != null) {
                                ThreadPool.onMainScheduler(() -> {
                                    listener.onSearchNetworkPrinter(device);
                                });
                            }
                        });
                        TimeUnit.MILLISECONDS.sleep(100);
                        udpClient.send("255.255.255.255", 3000, new WifiSearchMessage().getBytes());
                        TimeUnit.SECONDS.sleep(1);
                    } catch (Exception e) {
                        KLog.e(TAG, e);
                        KLog.e(TAG, "Exception on search printer by udp.");
                    } finally {
                        udpClient.closeMonitor();
                    }
                    listener.onSearchCompleted();
                });
                break;
        }
    }

    /**
     * Runs every source in one ThreadPool task, in this order: Bluetooth, serial, USB accessory,
     * USB device. onSearchCompleted follows each source, so the listener sees it four times, and
     * callbacks arrive on the pool thread. If a Bluetooth permission is missing, the task returns
     * without any callback.
     */
    public void searchPrinters(SearchPrinterResultListener listener) {
        ThreadPool.submit(() -> {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!checkBluetoothPermission()) {
                KLog.i(TAG, "checkBluetoothPermission false");
                return;
            }
            // The Bluetooth scan starts only when the adapter is on and a headset or A2DP profile
            // is connected. Its devices arrive later through bleReceiver, after the
            // onSearchCompleted that follows.
            if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
                int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                if (headset == BluetoothProfile.STATE_CONNECTED || a2dp == BluetoothProfile.STATE_CONNECTED) {
                    KLog.i(TAG, "start Bluetooth search");
                    startScanBluetooth(listener);
                }
            }
            listener.onSearchCompleted();

            /*
             * Bluetooth Search End
             */

            KLog.i(TAG, "start SerialPort search");
            for (String path : getSerialPathList()) {
                SerialPortPrinterDevice spDevice = new SerialPortPrinterDevice(path, 9600);
                listener.onSearchSerialPortPrinter(spDevice);
            }
            listener.onSearchCompleted();

            /*
             * End SerialPort search
             */

            for (UsbAccessory accessory : getUsbAccessoryList()) {
                listener.onSearchUsbPrinter(new UsbAccessoryPrinterDevice(accessory));
            }
            listener.onSearchCompleted();

            /*
             * End UsbAccessory search
             */

            UsbManager usbManager = (UsbManager) PrinterContentProvider.context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceMap.values().iterator();
            if (deviceMap.size() > 0) {
                while (iterator.hasNext()) {
                    UsbDevice device = iterator.next();
                    if (checkUsbDevicePidVid(device))
                        listener.onSearchUsbPrinter(new UsbPrinterDevice(device));
                }
            }
            listener.onSearchCompleted();

            /*
             * End UsbDevice search
             */
        });
    }

    /**
     * The two onSearchUsbPrinter overloads tell a USB host device from a USB accessory by
     * parameter type.
     */
    public interface SearchPrinterResultListener {
        void onSearchUsbPrinter(UsbPrinterDevice device);

        void onSearchUsbPrinter(UsbAccessoryPrinterDevice device);

        void onSearchSerialPortPrinter(SerialPortPrinterDevice device);

        void onSearchBluetoothPrinter(BluetoothPrinterDevice device);

        void onSearchNetworkPrinter(WifiPrinterDevice device);

        void onSearchCompleted();
    }

    /**
     * discoveryStarted is set by ACTION_DISCOVERY_STARTED and cleared on the matching finish. A
     * DISCOVERY_FINISHED broadcast with no start seen since the last finish is ignored, so it
     * neither completes nor stops the search.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        private boolean discoveryStarted;

        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI extra reads as 0.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                KLog.i("bluetooth found " + device.getName() + device.getAddress());
                if (null != bluetoothListener && isSearchingBluetooth) {
                    bluetoothListener.onSearchBluetoothPrinter(new BluetoothPrinterDevice(device, rssi));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!discoveryStarted) {
                    // ignore
                    return;
                }
                discoveryStarted = false;
                if (null != bluetoothListener) {
                    bluetoothListener.onSearchCompleted();
                }
                stopSearchDevice();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryStarted = true;
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                KLog.i("bluetooth state " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (null != bluetoothListener) {
                            bluetoothListener.onSearchCompleted();
                        }
                        stopSearchDevice();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // 蓝牙已打开，开始搜索蓝牙打印机
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (null != adapter) {
                            startScanBluetooth(bluetoothListener);
                        }
                        break;
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    public void stopSearchDevice() {
        KLog.i(TAG, "stop scan bluetooth.");
        try {
            PrinterContentProvider.context.unregisterReceiver(bleReceiver);
        } catch (Exception e) {
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(getScanCallback());
            }
        }

        this.isSearchingBluetooth = false;
        this.bluetoothListener = null;
        this.scanCallback = null;
        mHandler.removeMessages(MSG_SEARCH_COMPLETE);
    }

    /**
     * Every callback is empty, so callers subclass it and override only the callbacks they need.
     */
    public static class SimpleSearchPrinterResultListener implements SearchPrinterResultListener {

        @Override
        public void onSearchUsbPrinter(UsbPrinterDevice device) {

        }

        @Override
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice device) {

        }

        @Override
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice device) {

        }

        @Override
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {

        }

        @Override
        public void onSearchNetworkPrinter(WifiPrinterDevice device) {

        }

        @Override
        public void onSearchCompleted() {

        }
    }
}
