/*
 * Robolectric unit tests that check single SDK helpers one at a time: the add-device dialog's
 * input checks and listener, BitmapCanvas line layout and pixels, ByteArrayBuilder growth,
 * TcpClient and UdpClient against loopback sockets, and the SearchCommand byte layout. The tests
 * share only the loopback address LO and the enter helper. The network tests use await from
 * PrinterFinderTest to poll until a condition holds, because replies arrive asynchronously.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.PrinterFinderTest.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {
    /**
     * The address every test socket binds to, so all traffic stays on the loopback interface.
     */
    static final InetAddress LO = InetAddress.getLoopbackAddress();

    /**
     * Fills both fields and presses OK, the same path a user takes; the dialog then either shows a
     * toast and stays open or closes and calls its listener.
     */
    static void enter(AddDeviceDialog d, String ip, String port) {
        ((EditText) d.findViewById(R.id.et_ip)).setText(ip);
        ((EditText) d.findViewById(R.id.et_port)).setText(port);
        d.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void addDeviceDialog() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        // The listener records each accepted pair as ip:port, so got shows exactly what the dialog
        // passed on and in what order.
        AddDeviceDialog d = new AddDeviceDialog(a, "127.0.0.1", 9101).setListener((ip, port) -> got.add(ip + ":" + port));
        d.show();
        // The values given to the constructor prefill the two fields.
        assertEquals("127.0.0.1:9101", d.ipEdit.getText() + ":" + d.portEdit.getText());
        // The fourth octet 256 is out of range, and port 80 is valid, so only the IP check can
        // fail here.
        enter(d, "127.0.0.256", "80");
        assertEquals("IP 地址无效", ShadowToast.getTextOfLatestToast());
        // 65536 is one past the top of the range named in the toast.
        enter(d, "127.0.0.1", "65536");
        assertEquals("端口无效，范围 1–65535", ShadowToast.getTextOfLatestToast());
        // Rejected input keeps the dialog open and never reaches the listener.
        assertTrue(d.isShowing() && got.isEmpty());
        // 65535, the top of the range, is accepted, and the dialog closes.
        enter(d, "127.0.0.1", "65535");
        assertFalse(d.isShowing());
        d.show();
        // The spaces around the IP are trimmed, and an empty port becomes 9100, as the second
        // recorded entry shows, not the 9101 given to the constructor.
        enter(d, " 127.0.0.1 ", "");
        assertEquals(Arrays.asList("127.0.0.1:65535", "127.0.0.1:9100"), got);
    }

    @Test
    public void bitmapCanvas() {
        Bitmap b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        BitmapCanvas c = new BitmapCanvas(RuntimeEnvironment.getApplication(), b);
        Paint p = new Paint();
        p.setTextSize(20);
        // The line step this test expects: the 20 px font's ascent-to-descent height plus 10 px
        // spacing.
        int line = (int) (p.getFontMetrics().descent - p.getFontMetrics().ascent) + 10;
        // 3 W fit the width: 7 W take 3 lines, then the forced break gives "ab"; blank lines take none
        int width = (int) p.measureText("WWW") + 1;
        // drawText returns the y below its last line, the start y plus one line step per line
        // drawn.
        assertEquals(20 + 4 * line, c.drawText(0, 20, "WWWWWWW\nab\n\n", 20, Typeface.DEFAULT, width));
        // text exactly as wide as the room is drawn; a character wider than it takes a line alone
        assertEquals(20 + line, c.drawText(0, 20, "WW", 20, Typeface.DEFAULT, (int) p.measureText("WW")));
        // With 1 px of room, each W still gets its own line, so two characters give two lines
        // rather than being dropped.
        assertEquals(20 + 2 * line, c.drawText(0, 20, "WW", 20, Typeface.DEFAULT, 1));
        // The draw methods return the y just past what they drew: the line's lower end 210 plus
        // stroke 3 gives 213; below, 260 + 2 gives 262, and 270 plus the 5 px image gives 275.
        assertEquals(213, c.drawLine(0, 200, 199, 210, 3));
        assertEquals(262, c.drawRect(10, 220, 50, 260, 2));
        Bitmap red = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        assertEquals(275, c.drawImage(0, 270, red));
        // At x = 100 the line from (0,200) to (199,210) is at about y = 205.
        assertEquals(Color.BLACK, b.getPixel(100, 205));
        // A point well inside the 10..50 by 220..260 rectangle is black, so the rectangle is
        // filled, not only outlined.
        assertEquals(Color.BLACK, b.getPixel(30, 240));
        assertEquals(Color.RED, b.getPixel(2, 272));
        // An area never drawn on reads white, so the canvas starts white rather than transparent.
        assertEquals(Color.WHITE, b.getPixel(150, 295));
        // A point just right of the wrap width, on the second text line, stays white: wrapped text
        // does not run past its room.
        assertEquals(Color.WHITE, b.getPixel(width + 2, 20 + 2 * line - 5));
    }

    @Test
    public void byteArrayBuilder() {
        // Capacity 0 forces the builder to grow on the first append; "é" is written as the two
        // UTF-8 bytes checked below.
        ByteArrayBuilder bb = new ByteArrayBuilder(0).append(new byte[1020]).append("é").append((byte) 7);
        byte[] out = bb.append(new byte[100]).toByteArray();
        bb.append((byte) 1);
        // 1020 + 2 + 1 + 100 = 1123 bytes at the time of the snapshot.
        assertEquals(1123, out.length);
        assertArrayEquals(new byte[]{(byte) 0xC3, (byte) 0xA9, 7}, Arrays.copyOfRange(out, 1020, 1023));
        // After reset, appends start again from the beginning.
        bb.reset();
        assertEquals("ab", new String(bb.append("ab").toByteArray()));
    }

    @Test
    public void tcpAndUdpClients() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, LO)) {
            TcpClient tcp = new TcpClient("127.0.0.1", server.getLocalPort());
            // got is a synchronized list because the receive callback may run off the test thread.
            assertTrue(tcp.connect(data -> got.add(new String(data))));
            Socket peer = server.accept();
            // The timeout keeps a lost write from hanging the test on a read.
            peer.setSoTimeout(5000);
            tcp.write("hi".getBytes());
            InputStream in = peer.getInputStream();
            assertEquals("hi", new String(in.readNBytes(2)));
            peer.getOutputStream().write("ok".getBytes());
            await(() -> got.contains("ok"));
            tcp.disconnect();
            // -1 means the peer saw end of stream, so disconnect closed the socket.
            assertEquals(-1, in.read());
        }
        UdpClient udp = new UdpClient();
        try (DatagramSocket peer = new DatagramSocket(0, LO)) {
            peer.setSoTimeout(5000);
            int monitor;
            // Binds and closes a throwaway socket only to learn a free port number for the
            // monitor.
            try (DatagramSocket free = new DatagramSocket()) {
                monitor = free.getLocalPort();
            }
            udp.openMonitor(monitor, data -> got.add(new String(data)));
            // Waits until the monitor socket exists, since the source-port check below needs the
            // send to go out through it.
            await(() -> udp.socket != null);
            udp.send("127.0.0.1", peer.getLocalPort(), "ping".getBytes());
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
            // The datagram leaves from the monitor port, so the peer's reply to that address
            // reaches the monitor callback.
            assertEquals(monitor, packet.getPort());
            peer.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));
            await(() -> got.contains("pong"));
        } finally {
            // This runs in finally so that a failed assertion still closes the monitor.
            udp.closeMonitor();
        }
    }

    @Test
    public void searchCommand() {
        // ISO-8859-1 maps each byte to one char, so the check below compares byte for byte: the
        // six MAC octets go in raw between "B[" and "]", then a fixed tag, then the mask as text.
        byte[] b = new SearchCommand("00:11:22:AA:BB:CC", "255.0.0.0").getBytes();
        assertEquals("B[\0\21\"\u00AA\u00BB\u00CC]YJKE02GPRINTERGPS255.0.0.0", new String(b, StandardCharsets.ISO_8859_1));
        // A MAC with only five octets, or a mask octet above 255, makes getBytes return null
        // instead of a frame.
        assertNull(new SearchCommand("00:11:22:AA:BB", "255.0.0.0").getBytes());
        assertNull(new SearchCommand("00:11:22:AA:BB:CC", "255.0.0.256").getBytes());
    }
}
