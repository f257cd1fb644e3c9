/*
 * Connects to a BluetoothPrinter over classic Bluetooth through the static Printer API, prints two
 * bytes and disconnects. It then tries an address no printer answers, and checks that the listener
 * saw connect, disconnect and failure in that order, with no printer left connected.
 */
package com.prideza.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.Instruction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BluetoothPrinter;
import standin.FlutterHost.Dart;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void connectOverBluetoothClassic() throws Exception {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        BluetoothPrinter bt = new BluetoothPrinter("P", "00:11:22:33:44:55", Instruction.ESC, tmp.newFile());
        List<String> events = new ArrayList<>();
        // Listeners are static, so this one is removed at the end to keep it out of later tests.
        Printer.addConnectionListener(new ConnectionListener() {
            @Override
            public void onPrinterConnected(Printer printer) {
                events.add("connected " + printer.getPrinterDevice().getPrinterName());
            }

            @Override
            public void onPrinterConnectFail(Printer printer) {
                events.add("failed " + printer.getPrinterDevice().getPrinterName());
            }

            @Override
            public void onPrinterDisconnect(Printer printer) {
                events.add("disconnected");
            }
        });
        Printer.connect(new BluetoothPrinterDevice(bt.device, 0));
        // Connecting completes asynchronously, so the main looper runs until the first event
        // arrives or 5 s pass.
        Dart.runLooper(5000, () -> events.size() == 1);
        Printer printer = Printer.getConnectedPrinters().get(0);
        // The bytes reach the printer unchanged, with nothing added before or after.
        printer.print(new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, bt.printer.received());
        printer.disconnect();
        // no printer answers at this address
        Printer.connect(new BluetoothPrinterDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), 0));
        Dart.runLooper(5000, () -> events.size() == 3);
        assertEquals("[connected P, disconnected, failed 00:11:22:33:44:66]", events.toString());
        // The failed connection is not added to the connected list.
        assertEquals(0, Printer.getConnectedPrinters().size());
        Printer.removeAllConnectionListener();
    }
}
