package com.prideza.sdk2;

import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends datagrams and can listen on one local port. Receiving runs on a pool thread.
 */
public class UdpClient {
    public DatagramSocket socket;
    public PrinterResponse<byte[]> listener;
    public int port;

    public synchronized void send(String host, int port, byte[] buffer) throws IOException {
        sendRange(host, port, buffer, 0, buffer.length);
    }

    /**
     * The host is resolved on every call. With a monitor open, packets go out from its port so
     * replies reach the listener. Otherwise a throwaway socket on an ephemeral port is used.
     */
    public synchronized void sendRange(String host, int port, byte[] buffer, int startIndex, int length) throws IOException {
        // The setting prideza.broadcast ("host:port") replaces the broadcast target, e.g. with a stand-in.
        String target = "255.255.255.255".equals(host) ? System.getProperty("prideza.broadcast") : null;
        if (target != null) {
            host = target.substring(0, target.lastIndexOf(':'));
            port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        }
        InetAddress hostAddr = InetAddress.getByName(host);
        DatagramPacket dp = new DatagramPacket(buffer, startIndex, length, hostAddr, port);

        if (socket != null) {
            socket.send(dp);
        } else {
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(dp);
            }
        }

        // Logs the whole buffer, not just the sent range, decoded with the default charset.
        KLog.i(String.format("udp write %d bytes: %s", length, new String(buffer)));
    }

    /**
     * 关闭udp监听
     */
    public void closeMonitor() {
        // Closing the socket unblocks receive with an exception. Because socket is already null,
        // the loop ends without printing it.
        KLog.i("close udp monitor --> " + port);
        listener = null;
        if (socket != null) {
            DatagramSocket closing = socket;
            socket = null;
            closing.close();
        }
    }

    /**
     * 打开udp监听
     *
     * @param port     监听的端口
     * @param listener 收到数据的监听器
     */
    public void openMonitor(int port, PrinterResponse<byte[]> listener) {
        if (this.port == port && null != socket) {
            return;
        }

        // reopen
        if (this.port != port) {
            closeMonitor();
        }

        KLog.i("open udp monitor --> " + port);
        this.port = port;
        this.listener = listener;

        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // This thread's own socket: a monitor opened after it may already hold the field.
                DatagramSocket own = null;
                try {
                    own = new DatagramSocket(port);
                    socket = own;
                    int bufferSize = 1024;
                    // One packet object is reused. copyOf trims each datagram to its received
                    // length, so the listener gets its own array. Datagrams longer than 1024 bytes
                    // are truncated.
                    DatagramPacket packet = new DatagramPacket(new byte[bufferSize], 0, bufferSize);

                    while (true) {
                        // A closeMonitor that ran before the port was bound has already cleared
                        // the listener, so this monitor stops instead of listening on.
                        if (socket != own || UdpClient.this.listener != listener) {
                            break;
                        }

                        own.receive(packet);
                        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                        KLog.i(String.format("udp read %d bytes from [%s:%d]: %s",
                            data.length,
                            packet.getAddress().getHostAddress(),
                            packet.getPort(),
                            new String(data)));

                        if (UdpClient.this.listener != null) {
                            UdpClient.this.listener.onPrinterResponse(data);
                        }
                    }
                } catch (IOException e) {
                    // An exception after closeMonitor is expected and stays silent.
                    if (socket != null && socket == own) {
                        e.printStackTrace();
                    }
                } finally {
                    // Only this thread's socket is closed, and the field is cleared only while it
                    // still holds it.
                    if (own != null) {
                        own.close();
                        if (socket == own) {
                            socket = null;
                        }
                    }
                }
            }
        });
    }
}
