// Stand-in for a Wi-Fi (TCP) printer: listens on 127.0.0.1 at the port the caller picks (0 = any
// free port, see port()), feeds every byte a client sends to an EmulatedPrinter and writes its
// answers back. It can drop its client to play a lost link.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class TcpPrinter implements Closeable {
    public final EmulatedPrinter printer;
    private final ServerSocket server;
    private final Thread acceptThread;
    private volatile Socket client;
    /** How many connections it has accepted. */
    public volatile int accepted;

    public TcpPrinter(EmulatedPrinter printer, int port) throws IOException {
        this.printer = printer;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "TcpPrinter");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                client = socket;
                accepted++;
                Thread thread = new Thread(() -> serve(socket), "TcpPrinter client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) > 0) {
                byte[] answer = printer.receive(Arrays.copyOf(buffer, size));
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The client went away or was dropped.
        }
    }

    /** Sends bytes the printer reports on its own (not an answer) to the current client. */
    public void send(byte[] data) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(data);
        out.flush();
    }

    /** Drops the current client, as a lost link; new connections are still accepted. */
    public void dropClient() throws IOException {
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The JDK frees the port only once the thread blocked in accept has left it, and may still
        // accept a connection until then: wait for it, so that the client dropped is the last one.
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        dropClient();
    }
}
