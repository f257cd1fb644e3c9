/*
 * Checks PrinterFinder's searches by connection type under Robolectric: USB accessory and device,
 * serial port, Bluetooth discovery driven by broadcasts, and a search over all types that depends
 * on permissions. In these tests each search reports devices to a Rec and ends with one done.
 * await runs the main looper so that callbacks posted there are delivered.
 */
package com.prideza.sdk2;

import static android.Manifest.permission.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import android.serialport.SerialPortFinder;

import com.prideza.sdk2.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PrinterFinderTest {
    Application app;
    Rec rec = new Rec();
    PrinterFinder finder = new PrinterFinder();

    /** Records what a search reports: printer names and "done". */
    static class Rec implements PrinterFinder.SearchPrinterResultListener {
        /**
         * Synchronized, because await reads the list while searches may add to it from other
         * threads.
         */
        final List<String> ev = Collections.synchronizedList(new ArrayList<>());
        public void onSearchUsbPrinter(UsbPrinterDevice d) { ev.add(d.getPrinterName()); }
        public void onSearchUsbPrinter(UsbAccessoryPrinterDevice d) { ev.add(d.getPrinterName()); }
        public void onSearchSerialPortPrinter(SerialPortPrinterDevice d) { ev.add(d.getPath() + "@" + d.getBaudRate()); }
        public void onSearchBluetoothPrinter(BluetoothPrinterDevice d) { ev.add(d.getBluetoothDevice().getAddress()); }
        public void onSearchNetworkPrinter(WifiPrinterDevice d) { ev.add(d.getPrinterName() + " " + d.getMac()); }
        public void onSearchCompleted() { ev.add("done"); }
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // Fails with timed out once 5 s have passed without done holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        app = RuntimeEnvironment.getApplication();
    }

    static UsbDevice usb(String name, int vid, int pid) {
        // Only the device name and the vendor and product ids vary between the devices built here.
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "m", name, "1", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbAccessoryDeviceAndSerial() {
        UsbManager usb = app.getSystemService(UsbManager.class);
        // The attached accessory is reported as its manufacturer and model joined by a space.
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Acme", "P58", "d", "1", "u", "s"));
        // Of these four devices, only the first two are expected back, and only their ids tell
        // them apart from the others.
        shadowOf(usb).addOrUpdateUsbDevice(usb("/dev/bus/usb/1", 0x8866, 0x0100), true);
        shadowOf(usb).addOrUpdateUsbDevice(usb("/dev/bus/usb/2", 0x0512, 0x10FF), true);
        shadowOf(usb).addOrUpdateUsbDevice(usb("/dev/bus/usb/3", 0x0512, 0x1100), true);
        shadowOf(usb).addOrUpdateUsbDevice(usb("/dev/bus/usb/4", 0x1234, 0x0100), true);
        finder.searchPrinters(ConnectType.USB_ACCESSORY, rec);
        finder.searchPrinters(ConnectType.USB_DEVICE, rec);
        List<String> want = new ArrayList<>(asList("Acme P58", "done"));
        // at marks where the USB device results start in rec.ev.
        int at = want.size();
        want.addAll(asList("/dev/bus/usb/1", "/dev/bus/usb/2", "done"));
        finder.searchPrinters(ConnectType.SERIAL_PORT, rec);
        // Each serial device path that SerialPortFinder lists is expected back at 9600 baud.
        for (String path : new SerialPortFinder().getAllDevicesPath()) want.add(path + "@9600");
        want.add("done");
        // The two USB device results are sorted before comparing, since they may come back in
        // either order.
        Collections.sort(rec.ev.subList(at, at + 2));
        assertEquals(want, rec.ev);
    }

    void broadcast(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Delivers the broadcast to the registered receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(false);
        finder.searchPrinters(ConnectType.BLUETOOTH, rec);
        // With Bluetooth off, the search asks for it to be turned on instead of starting
        // discovery.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        // The STATE_ON broadcast makes the search start discovery.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // A device found after DISCOVERY_FINISHED is no longer reported.
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        assertEquals(asList("00:11:22:33:44:55", "done"), rec.ev);
        finder.searchPrinters(ConnectType.BLUETOOTH, rec);
        finder.stopSearchDevice();
        // A second stop causes no error, and a device found after stopping is not reported.
        finder.stopSearchDevice();
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        assertEquals(2, rec.ev.size());
    }

    @Test
    public void allInOne() throws Exception {
        // The only USB device here; it must be reported just before the final done.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb("/dev/bus/usb/1", 0x6868, 0x0300), true);
        String[] permissions = {BLUETOOTH, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(permissions);
        finder.searchPrinters(rec);
        // The search with no type runs four searches, each of which ends with done.
        await(() -> Collections.frequency(rec.ev, "done") == 4);
        assertEquals("/dev/bus/usb/1", rec.ev.get(rec.ev.size() - 2));
        shadowOf(app).denyPermissions(permissions);
        finder.searchPrinters(rec);
        // With the permissions denied, no search reports done within 300 ms.
        Thread.sleep(300);
        assertEquals(4, Collections.frequency(rec.ev, "done"));
    }
}
