// Stand-in for a network printer's UDP service (normally on port 3000, reached by broadcast): it
// listens on 127.0.0.1 at the port that the setting prideza.broadcast ("host:port") names, answers
// a search packet to its sender with its own address, and records the settings and reboot packets
// sent to its MAC.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkPrinter implements Closeable {
    private static final byte[] KEY = "YJKE02GPRINTERGPS".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ANY_MAC = {-1, -1, -1, -1, -1, -1};

    private final byte[] mac;
    private final int tcpPort;
    private final DatagramSocket socket;
    private final List<String> packets = new ArrayList<>();

    /** A printer with this MAC ("AA:BB:CC:DD:EE:FF") whose print port is tcpPort. */
    public NetworkPrinter(String mac, int tcpPort) throws IOException {
        this.mac = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            this.mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        this.tcpPort = tcpPort;
        String target = System.getProperty("prideza.broadcast");
        int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "network-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The packets received for this printer, oldest first, as the operation letter and its value:
     * "A 10.0.0.5" (IP), "B ..." (netmask), "C ..." (gateway), "D 1" (DHCP on), "E 30" (DHCP
     * timeout), "R" (reboot).
     */
    public synchronized List<String> packets() {
        return new ArrayList<>(packets);
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (data.length < 9 + KEY.length || data[1] != '[' || data[8] != ']'
                        || !Arrays.equals(Arrays.copyOfRange(data, 9, 9 + KEY.length), KEY)) {
                    continue;
                }
                byte[] to = Arrays.copyOfRange(data, 2, 8);
                byte[] value = Arrays.copyOfRange(data, 9 + KEY.length, data.length);
                if (data[0] == 'S' && (Arrays.equals(to, ANY_MAC) || Arrays.equals(to, mac))) {
                    byte[] answer = answer();
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } else if (Arrays.equals(to, mac)) {
                    record((char) data[0], value);
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private synchronized void record(char operation, byte[] value) {
        String text = operation == 'D' || operation == 'E' ? String.valueOf(value[0] & 0xFF)
                : new String(value, StandardCharsets.US_ASCII);
        packets.add(text.isEmpty() ? String.valueOf(operation) : operation + " " + text);
    }

    /** 'Y', '[', the MAC, ']', the key, its IP (127.0.0.1) and its print port, high byte first. */
    private byte[] answer() {
        byte[] answer = new byte[9 + KEY.length + 6];
        answer[0] = 'Y';
        answer[1] = '[';
        System.arraycopy(mac, 0, answer, 2, 6);
        answer[8] = ']';
        System.arraycopy(KEY, 0, answer, 9, KEY.length);
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, answer, 9 + KEY.length, 4);
        answer[answer.length - 2] = (byte) (tcpPort >> 8);
        answer[answer.length - 1] = (byte) tcpPort;
        return answer;
    }
}
