/*
 * Exercises the Printer API end to end over TCP and serial: connecting, disconnecting and failing,
 * auto-reconnect, raw prints with replies, status and model queries in each command set,
 * order-tracked prints, and file logging. The listener added in setUp and every response callback
 * feed one queue. next() drains that queue while idling the main looper, so each step waits for
 * the one event it expects. tearDown disconnects whatever is still connected and closes every
 * TcpPrinter.
 */
package com.prideza.sdk2;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrintStatus;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.EmulatedPrinter;
import standin.SerialPrinter;
import standin.TcpPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds connection events and query replies alike, in the order they arrive.
     */
    private final BlockingQueue<Object> q = new LinkedBlockingQueue<>();
    private final List<TcpPrinter> tcps = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        Printer.addConnectionListener(new ConnectionListener() {
            public void onPrinterConnected(Printer p) {
                q.add(p);
            }

            public void onPrinterConnectFail(Printer p) {
                q.add("fail");
            }

            public void onPrinterDisconnect(Printer p) {
                q.add("disc");
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // Iterates over a copy, because disconnecting removes the printer from the connected list.
        for (Printer p : new ArrayList<>(Printer.getConnectedPrinters())) {
            p.disconnect();
        }
        // Listeners are static, so they are removed to keep this test's queue out of the next
        // test.
        Printer.removeAllConnectionListener();
        for (TcpPrinter t : tcps) {
            t.close();
        }
    }

    /** The next listener event or response, idling the main looper meanwhile. */
    private Object next() throws InterruptedException {
        // Polls up to 400 times for 20 ms each, 8 s in all, keeping main-looper callbacks flowing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object o = q.poll(20, MILLISECONDS);
            if (o != null) {
                return o;
            }
        }
        // A timeout comes back as a string, so the caller's assertion fails rather than this
        // method throwing.
        return "timeout";
    }

    private void put(Object o) {
        // LinkedBlockingQueue rejects null, so a null reply is queued as the string null.
        q.add(o == null ? "null" : o);
    }

    private TcpPrinter tcp(Instruction set) throws IOException {
        // Port 0 asks for a free port, which connect() later reads back through port().
        TcpPrinter t = new TcpPrinter(new EmulatedPrinter(set, tmp.newFile()), 0);
        tcps.add(t);
        return t;
    }

    private Printer connect(PrinterDevice device) throws InterruptedException {
        Printer.connect(device);
        // The first event must be the connected Printer; a fail string here ends in a
        // ClassCastException.
        return (Printer) next();
    }

    private Printer connect(TcpPrinter t) throws InterruptedException {
        return connect(new WifiPrinterDevice("127.0.0.1", t.port()));
    }

    /** The SDK is connected once the handshake is done, which can be before the stand-in has accepted. */
    private static void awaitAccepted(TcpPrinter t, int count) throws InterruptedException {
        for (int i = 0; i < 200 && t.accepted < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void wifiConnectDisconnectAndFailures() throws Exception {
        TcpPrinter t = tcp(Instruction.TSC);
        Printer p = connect(t);
        assertEquals(ConnectType.WIFI, p.getConnectType());
        assertTrue(Printer.getConnectedPrinters().contains(p));
        p.disconnect();
        assertEquals("disc", next());
        assertFalse(p.isConnected());
        assertFalse(Printer.getConnectedPrinters().contains(p));
        // a failed write on the main thread reaches the caller
        assertThrows(IOException.class, () -> new WifiConnection(null, "127.0.0.1", t.port(), null).write(new byte[1]));

        // An address that cannot exist and a port nothing listens on both end in a fail event.
        Printer.connect(new WifiPrinterDevice("127.0.0.256", t.port()));
        assertEquals("fail", next());
        Printer.connect(new WifiPrinterDevice("127.0.0.1", 1));
        assertEquals("fail", next());
    }

    @Test
    public void serialConnectExchangeDisconnect() throws Exception {
        File port = tmp.newFile();
        // A temporary file serves as the port the SerialPrinter answers on.
        try (SerialPrinter s = new SerialPrinter(new EmulatedPrinter(Instruction.ESC, tmp.newFile()), port)) {
            Printer p = connect(new SerialPortPrinterDevice(port.getPath(), 115200));
            assertEquals(ConnectType.SERIAL_PORT, p.getConnectType());
            p.getPrinterStatus(Instruction.ESC, this::put);
            assertTrue(next() instanceof PrinterState);
            p.disconnect();
            assertEquals("disc", next());
        }
        // A path that does not exist fails to connect.
        Printer.connect(new SerialPortPrinterDevice(new File(tmp.getRoot(), "none").getPath(), 9600));
        assertEquals("fail", next());
    }

    @Test
    public void autoReconnectAfterDropOnly() throws Exception {
        TcpPrinter t = tcp(Instruction.TSC);
        Printer p = connect(t);
        p.setAutoReConnect(true, 3);
        awaitAccepted(t, 1);
        t.dropClient();
        // Waits up to 4 s for the second accept and for the printer to count as connected again.
        for (int i = 0; i < 200 && (t.accepted < 2 || !p.isConnected()); i++) {
            Thread.sleep(20);
        }
        assertEquals(2, t.accepted);
        // A status query after reconnecting shows that the new link carries replies.
        p.getPrinterStatus(Instruction.TSC, this::put);
        assertTrue(next() instanceof PrinterState);
        p.disconnect();
        assertEquals("disc", next());
        // No further accept within 200 ms shows that a deliberate disconnect does not trigger a
        // reconnect.
        Thread.sleep(200);
        assertEquals(2, t.accepted);

        connect(t).setAutoReConnect(false, 3);
        awaitAccepted(t, 3);
        t.dropClient();
        // With reconnect off, a drop ends in a plain disconnect event.
        assertEquals("disc", next());
    }

    @Test
    public void printRepliesAndReadListener() throws Exception {
        TcpPrinter t = tcp(Instruction.TSC);
        Printer p = connect(t);
        p.print("CLS\r\n".getBytes());
        t.printer.status = PrinterState.OUT_OF_PAPER;
        // Waiting up to 500 ms for a reply returns the printer's single status byte.
        p.print(Tspl.getPrinterStatusBytes(), 500, this::put);
        assertArrayEquals(new byte[]{PrinterState.OUT_OF_PAPER}, (byte[]) next());
        p.print("PRINT 1\r\n".getBytes(), 200, this::put);
        // No reply within 200 ms gives the callback null.
        assertEquals("null", next());
        // All three writes reach the printer back to back, with the status query bytes between the
        // two commands.
        assertEquals("CLS\r\n\r\n\u001b!?PRINT 1\r\n", new String(t.printer.received()));
        p.setPrinterReadDataListener((printer, data) -> put(new String(data)));
        t.send("hi".getBytes());
        // Data the printer sends unasked goes to the read listener.
        assertEquals("hi", next());
    }

    @Test
    public void queriesAgainstEachCommandSet() throws Exception {
        // Takes the first four constants by index, so i is also each set's position among them.
        Instruction[] sets = Instruction.values();
        for (int i = 0; i < 4; i++) {
            TcpPrinter t = tcp(sets[i]);
            t.printer.status = PrinterState.OUT_OF_PAPER;
            Printer p = connect(t);
            p.getPrinterStatus(sets[i], this::put);
            assertTrue(((PrinterState) next()).isOutOfPaper());
            // Asking in a set other than the printer's gives null.
            p.getPrinterStatus(sets[(i + 1) % 4], this::put);
            assertEquals("null", next());
            p.getPrinterModel(sets[i], this::put);
            assertEquals(EmulatedPrinter.MODEL + " " + sets[i], next());
            p.getPrinterInstruction(this::put);
            assertEquals(sets[i], next());
            p.recognizeCmdSet(this::put);
            // recognizeCmdSet answers with the index of the printer's set, 0 to 3.
            assertEquals(i, next());
            if (i != 1) {
                p.getPrinterModel(this::put);
                assertEquals(i == 3 ? "" : EmulatedPrinter.MODEL + " " + sets[i], next());
            }
            p.disconnect();
            assertEquals("disc", next());
        }
    }

    @Test
    public void orderTrackingReplies() throws Exception {
        TcpPrinter t = tcp(Instruction.ESC);
        Printer p = connect(t);
        // The first tracked print after the order number is set to 1000 reports order 1001.
        p.getOneTicketOneControl().setOrderNumber(1000);
        p.printWithOrderTracking("ticket".getBytes(), this::put);
        PrintStatus s = (PrintStatus) next();
        assertEquals(PrintStatus.CODE_OK, s.getCode());
        assertEquals(1001, s.getOrderNumber());
        // When the printer answers with some other order, the result is CODE_LOST_ORDER; with no
        // answer and a 300 ms limit, it is null.
        t.printer.orderReply = EmulatedPrinter.OrderReply.OTHER;
        p.printWithOrderTracking("ticket".getBytes(), this::put);
        assertEquals(PrintStatus.CODE_LOST_ORDER, ((PrintStatus) next()).getCode());
        t.printer.orderReply = EmulatedPrinter.OrderReply.SILENT;
        p.printWithOrderTracking("ticket".getBytes(), 300, this::put);
        assertEquals("null", next());
    }

    @Test
    public void setLogEnableWritesTheFile() throws Exception {
        // The logs folder does not exist yet, so enabling logging must create it.
        File log = new File(tmp.getRoot(), "logs/sdk.log");
        Printer.setLogEnable(true, log);
        try {
            Printer.connect(new WifiPrinterDevice("", 9100));
            assertEquals("fail", next());
        } finally {
            // Logging is switched off in finally so that later tests do not write to this file.
            Printer.setLogEnable(false, null);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("ip is null or empty"));
    }
}
