// Stand-in for a bonded classic Bluetooth printer, on Robolectric's Bluetooth: the device is bonded to
// the default adapter under its name and address, and every RFCOMM socket opened to that address is
// served by an EmulatedPrinter of one command set, which saves every byte it receives and whose
// answers go back over the socket. Robolectric hands all devices one shared socket that stays closed
// once closed, so ShadowDevice (listed in robolectric.properties) makes a new socket for each request;
// at an address where no printer stands its connect fails, as out of range.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.prideza.sdk2.model.Instruction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class BluetoothPrinter {
    private static final Map<String, BluetoothPrinter> BY_ADDRESS = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    public final EmulatedPrinter printer;

    public BluetoothPrinter(String name, String address, Instruction cmdSet, File saveTo) {
        printer = new EmulatedPrinter(cmdSet, saveTo);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        BY_ADDRESS.put(address, this);
    }

    /**
     * What the app writes reaches the printer at once; its answers go back from a thread that lives
     * as long as the link (a pipe fails its reader once the writing thread has ended).
     */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        PipedOutputStream toApp = shadow.getInputStreamFeeder();
        BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        byte[] end = new byte[0];
        Thread writer = new Thread(() -> {
            try {
                for (byte[] answer; (answer = answers.take()) != end; ) {
                    toApp.write(answer);
                    toApp.flush();
                }
                toApp.close();
            } catch (IOException | InterruptedException ignored) {
                // the app no longer reads
            }
        }, "bluetooth-printer");
        writer.setDaemon(true);
        writer.start();
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] answer = printer.receive(Arrays.copyOfRange(b, off, off + len));
                if (answer != null) {
                    answers.add(answer);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                answers.add(end);
            }
        });
    }

    /** Robolectric's BluetoothDevice, with a new RFCOMM socket for every request. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            BluetoothPrinter printer = BY_ADDRESS.get(real.getAddress());
            if (printer != null) {
                printer.serve(socket);
            } else {
                ShadowBluetoothSocket shadow = Shadow.extract(socket);
                shadow.setConnectException(new IOException("no device answers at " + real.getAddress()));
                socket.close();
            }
            return socket;
        }
    }
}
