/*
 * Tests the UDP network search and the UDP and TCP network settings against a NetworkPrinter with
 * a fixed MAC. setUp points the SDK's broadcast address at a loopback port that was free a moment
 * before. The search test also checks that the UDP monitor on port 3000 is released, both after a
 * search and after an early close.
 */
package com.prideza.sdk2;

import static com.prideza.sdk2.PrinterFinderTest.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import com.prideza.sdk2.model.Instruction;

import java.net.*;
import java.util.*;

import standin.*;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {
    static final String MAC = "00:11:22:AA:BB:CC";
    NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        // A socket with no port given binds a free one; it is closed at once so that port can be
        // named in prideza.broadcast.
        try (DatagramSocket free = new DatagramSocket()) {
            System.setProperty("prideza.broadcast", "127.0.0.1:" + free.getLocalPort());
        }
        printer = new NetworkPrinter(MAC, 9100);
    }

    @After
    public void tearDown() {
        printer.close();
    }

    @Test
    public void wifiSearchFindsPrinterAndIgnoresOtherAnswers() throws Exception {
        new DatagramSocket(3000).close(); // the search listens on UDP port 3000: fail here when it is taken
        PrinterFinderTest.Rec rec = new PrinterFinderTest.Rec();
        new PrinterFinder().searchPrinters(ConnectType.WIFI, rec);
        // Three packets the search must not report as printers, sent in turn to port 3000 until
        // the search ends.
        byte[][] junk = {new WifiSearchMessage().getBytes(), new byte[0], "Y[123456]YJKE02GPRINTERGPS".getBytes()};
        try (DatagramSocket peer = new DatagramSocket()) {
            for (int i = 0; !rec.ev.contains("done"); i++) {
                peer.send(new DatagramPacket(junk[i % 3], junk[i % 3].length, InetAddress.getLoopbackAddress(), 3000));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                // Caps the loop at 300 rounds of at least 10 ms each.
                assertTrue(i < 300);
            }
        }
        await(() -> rec.ev.size() > 1);
        // Only the NetworkPrinter's reply is reported, named by its address and port and followed
        // by its MAC, then a single done.
        assertEquals(asList("127.0.0.1:9100 " + MAC, "done"), rec.ev);
        System.setProperty("prideza.broadcast", "127.0.0.1:70000"); // the search packet cannot be sent
        PrinterFinderTest.Rec failed = new PrinterFinderTest.Rec();
        new PrinterFinder().searchPrinters(ConnectType.WIFI, failed);
        await(() -> failed.ev.contains("done"));
        await(() -> portFree(3000)); // the monitor was closed all the same, maybe only once its thread bound the port
        UdpClient closedAtOnce = new UdpClient(); // closed before its pool thread binds the port
        closedAtOnce.openMonitor(3000, data -> { });
        closedAtOnce.closeMonitor();
        Thread.sleep(200); // time for its thread to bind the port, which it must let go again
        await(() -> portFree(3000));
    }

    static boolean portFree(int port) {
        // Binding succeeds only when nothing holds the port, and try-with-resources closes the
        // probe again.
        try (DatagramSocket probe = new DatagramSocket(port)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    @Test
    public void udpSettingsDhcpAndReboot() throws Exception {
        Printer.setPrinterNetworkUdp(MAC, "127.0.0.9", "127.0.0.1", "255.0.0.0");
        // Each setting is one packet, so address, gateway and netmask plus an R make four.
        await(() -> printer.packets().size() == 4);
        Printer.setPrinterNetworkDhcp(MAC, true, 300);
        await(() -> printer.packets().size() == 7);
        Printer.setPrinterRebootUdp(MAC);
        await(() -> printer.packets().size() == 8);
        // The letters come as A, C, B for address, gateway and mask, and each setting call ends
        // with R. The DHCP time 300 arrives as 44, which is 300 mod 256.
        assertEquals(asList("A 127.0.0.9", "C 127.0.0.1", "B 255.0.0.0", "R", "D 1", "E 44", "R", "R"), printer.packets());
    }

    @Test
    public void setPrinterNetworkOverTcp9100() throws Exception {
        List<Boolean> answers = Collections.synchronizedList(new ArrayList<>());
        EmulatedPrinter firmware = new EmulatedPrinter(Instruction.TSC, null);
        try (TcpPrinter tcp = new TcpPrinter(firmware, 9100)) { // fails here when port 9100 is taken
            Printer.setPrinterNetwork("127.0.0.1", "127.0.0.9", "127.0.0.1", "255.0.0.0", answers::add);
            await(() -> new String(firmware.received()).endsWith("255.0.0.0\r\n") && answers.size() == 1);
            // With an empty gateway and the printer's own address as the new IP, only the netmask
            // line is sent, as the check after the block shows.
            Printer.setPrinterNetwork("127.0.0.1", "127.0.0.1", "", "255.255.0.0", answers::add);
            await(() -> new String(firmware.received()).endsWith("255.255.0.0\r\n") && answers.size() == 2);
        }
        assertEquals("SET NET IP 127.0.0.9\r\nSET NET GATEWAY 127.0.0.1\r\nSET NET NETMASK 255.0.0.0\r\n"
                + "SET NET NETMASK 255.255.0.0\r\n", new String(firmware.received()));
        // The TCP printer is closed by now, so this call answers false.
        Printer.setPrinterNetwork("127.0.0.1", "127.0.0.9", "", "", answers::add);
        await(() -> answers.size() == 3);
        assertEquals(Arrays.asList(true, true, false), answers);
    }
}
