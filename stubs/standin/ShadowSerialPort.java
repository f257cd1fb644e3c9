// Stand-in for the serial port's native code, which cannot be loaded here: a Robolectric shadow of SerialPort.
// open() opens the device path as a plain file for reading and writing (standin.SerialPrinter serves
// such a file); close() closes it.
package standin;

import android.serialport.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(SerialPort.class)
public class ShadowSerialPort {
    private RandomAccessFile file;

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded; the rest of the static initializer stays.
        SerialPort.setSuPath("/system/bin/su");
    }

    /** Like the native open: null when the path cannot be opened. */
    @Implementation
    protected FileDescriptor open(String path, int baudrate, int dataBits, int parity, int stopBits, int flags) {
        try {
            file = new RandomAccessFile(path, "rw");
            return file.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (file != null) {
            file.close();
        }
    }
}
