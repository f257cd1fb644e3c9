/*
 * Tests the SDK connection lifecycle over BLE, a USB device and a USB accessory, each backed by an
 * EmulatedPrinter that writes to a temporary file. One shared ConnectionListener turns callbacks
 * into strings in a queue. next reads that queue while idling the main looper, so each step waits
 * for one event in order. check runs the same sequence for each transport: connect, query the
 * status, disconnect with auto-reconnect on, then connect a device that must fail. tearDown
 * disconnects whatever a test left connected and removes the listeners, which are registered
 * through static Printer methods.
 */
package com.prideza.sdk2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;
import android.os.Looper;

import com.prideza.sdk2.model.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.*;

import standin.*;

@RunWith(RobolectricTestRunner.class)
public class UsbBleConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the listener and read in order by next.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Printer printer;
    private final ConnectionListener listener = new ConnectionListener() {
        public void onPrinterConnected(Printer p) {
            // Keeps the connected Printer so check can query it and disconnect it.
            printer = p;
            events.add("connected");
        }

        public void onPrinterConnectFail(Printer p) {
            events.add("fail");
        }

        public void onPrinterDisconnect(Printer p) {
            events.add("disconnect");
        }
    };

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        Printer.addConnectionListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // The list is copied first because each disconnect removes its printer from
        // getConnectedPrinters.
        for (Printer p : new ArrayList<>(Printer.getConnectedPrinters())) {
            p.disconnect();
            // Consumes the disconnect callback before the listeners are removed.
            next();
        }
        Printer.removeAllConnectionListener();
    }

    /** The next listener event, idling the main looper, within 5 s. */
    private String next() throws Exception {
        // 500 rounds of up to 10 ms make the 5 s limit; idling the main looper first lets
        // callbacks posted to it run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        // No expected event equals "none", so a timeout fails the assertion with a readable value.
        return "none";
    }

    private EmulatedPrinter emulated(Instruction cmdSet) throws Exception {
        return new EmulatedPrinter(cmdSet, tmp.newFile());
    }

    /** Connects, asks the status, disconnects (not retried); then a bad device fails. */
    private void check(PrinterDevice device, EmulatedPrinter emulated, PrinterDevice bad) throws Exception {
        Printer.connect(device);
        assertEquals("connected", next());
        assertTrue(printer.isConnected(device));
        assertEquals(Arrays.asList(printer), Printer.getConnectedPrinters());
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // The status the emulated printer will report; it must come back as getStatus() of the
        // parsed PrinterState.
        emulated.status = 4;
        // A null result is mapped to "none" because LinkedBlockingQueue rejects null; the cast
        // below then fails visibly.
        printer.getPrinterStatus(emulated.cmdSet, r -> answers.add(r == null ? "none" : r));
        assertEquals(4, ((PrinterState) answers.poll(5, TimeUnit.SECONDS)).getStatus());
        printer.setAutoReConnect(true, 3);
        printer.disconnect();
        assertEquals("disconnect", next());
        assertFalse(printer.isConnected(device));
        assertTrue(Printer.getConnectedPrinters().isEmpty());
        Printer.connect(bad);
        assertEquals("fail", next());
    }

    @Test
    public void ble() throws Exception {
        EmulatedPrinter emulated = emulated(Instruction.ESC);
        BlePrinter off = new BlePrinter(emulated, "66:55:44:33:22:10");
        // Out of range, this second device cannot be reached, which gives check its failing case.
        off.inRange = false;
        check(new BluetoothPrinterDevice(new BlePrinter(emulated, "66:55:44:33:22:11").device, 0), emulated,
                new BluetoothPrinterDevice(off.device, 0));
    }

    @Test
    public void usbDevice() throws Exception {
        EmulatedPrinter emulated = emulated(Instruction.TSC);
        check(new UsbPrinterDevice(new UsbPrinter(emulated, 0x6868, 0x0100).device), emulated,
                new UsbPrinterDevice(new UsbPrinter(emulated, 0x1234, 0x5678).device));
        // A null USB device is reported through onPrinterConnectFail instead of throwing.
        Printer.connect(new UsbPrinterDevice(null));
        assertEquals("fail", next());
        // while a USB printer is connected, connecting it again or a device without one fails
        PrinterDevice connected = new UsbPrinterDevice(new UsbPrinter(emulated, 0x6868, 0x0100).device);
        Printer.connect(connected);
        assertEquals("connected", next());
        // Connecting the same device again while it is connected fails.
        Printer.connect(connected);
        assertEquals("fail", next());
        Printer.connect(new UsbPrinterDevice(null));
        assertEquals("fail", next());
    }

    @Test
    public void usbAccessory() throws Exception {
        EmulatedPrinter emulated = emulated(Instruction.CPCL);
        check(new UsbAccessoryPrinterDevice(new AccessoryPrinter(emulated).accessory), emulated,
                new UsbAccessoryPrinterDevice(new UsbAccessory("a", "b", null, null, null, "1")));
        assertArrayEquals(new byte[]{48, 9, 3, 0, 0}, Arrays.copyOf(emulated.received(), 5));
        Printer.connect(new UsbAccessoryPrinterDevice(null));
        assertEquals("fail", next());
    }
}
