// Stand-in for a printer on a serial port: the "port" is a plain file (see ShadowSerialPort, which
// opens it for reading and writing with one shared position, as one fd). Bytes the host writes at
// the end of the file are fed to an EmulatedPrinter and its answer is appended right after them,
// where the host reads next. Like a half-duplex line, the host reads an answer before it sends again.
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPrinter implements Closeable {
    public final EmulatedPrinter printer;
    public final File port;
    private final RandomAccessFile file;
    /** Everything before this position has been served. */
    private long end;
    private volatile boolean open = true;

    public SerialPrinter(EmulatedPrinter printer, File port) throws IOException {
        this.printer = printer;
        this.port = port;
        file = new RandomAccessFile(port, "rw");
        file.setLength(0);
        Thread thread = new Thread(this::serve, "SerialPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try {
            while (open) {
                synchronized (this) {
                    long length = file.length();
                    if (length > end) {
                        byte[] data = new byte[(int) (length - end)];
                        file.seek(end);
                        file.readFully(data);
                        end = length;
                        byte[] answer = printer.receive(data);
                        if (answer != null) {
                            send(answer);
                        }
                    }
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // Closed.
        }
    }

    /** Sends bytes the printer reports on its own (not an answer). */
    public synchronized void send(byte[] data) throws IOException {
        file.seek(end);
        file.write(data);
        end += data.length;
    }

    @Override
    public void close() throws IOException {
        open = false;
        synchronized (this) {
            file.close();
        }
    }
}
