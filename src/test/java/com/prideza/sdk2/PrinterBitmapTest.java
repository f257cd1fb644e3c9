package com.prideza.sdk2;

import static com.prideza.sdk2.model.Instruction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.EmulatedPrinter;
import standin.TcpPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterBitmapTest {
    private TcpPrinter tcp;
    private Printer printer;

    private void connect(Instruction set) throws Exception {
        Robolectric.setupContentProvider(PrinterContentProvider.class);
        tcp = new TcpPrinter(new EmulatedPrinter(set, null), 0);
        Printer.connect(new WifiPrinterDevice("127.0.0.1", tcp.port()));
        for (int i = 0; i < 250 && Printer.getConnectedPrinters().isEmpty(); i++) Thread.sleep(20);
        printer = Printer.getConnectedPrinters().get(0);
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null) printer.disconnect();
        for (int i = 0; i < 100 && !Printer.getConnectedPrinters().isEmpty(); i++) Thread.sleep(20);
        Printer.removeAllConnectionListener();
        shadowOf(Looper.getMainLooper()).idle();
        if (tcp != null) tcp.close();
    }

    /** What the printer got, once it ends with tail (or after 5 s). */
    private String received(String tail) throws InterruptedException {
        String s = "";
        for (int i = 0; i < 250 && !s.endsWith(tail); i++) {
            Thread.sleep(20);
            s = new String(tcp.printer.received(), StandardCharsets.ISO_8859_1);
        }
        return s;
    }

    /** 32 x 32, left half dark grey, right half light grey. */
    private static Bitmap greys(int h) {
        Bitmap b = Bitmap.createBitmap(32, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFD0D0D0);
        for (int y = 0; y < h; y++) for (int x = 0; x < 16; x++) b.setPixel(x, y, 0xFF303030);
        return b;
    }

    @Test
    public void printsTheBitmapsDotsInEachSet() throws Exception {
        Instruction[] sets = {TSC, CPCL, ZPL, ESC};
        String[] heads = {"CLS\r\nBITMAP 0,0,2,16,0,", "CG 2 16 0 0 ", "^GFA,32,32,2,:Z64:", "\u001dv0\u0000\u0002\u0000\u0010\u0000"};
        String[] tails = {"PRINT 1\r\n", "PRINT\r\n", "^PQ1^XZ", "\u00ff\u0000"};
        for (int k = 0; k < 4; k++) {
            connect(sets[k]);
            PrinterConfig config = new PrinterConfig();
            config.setSize(2, 2);
            config.setInstruction(sets[k]);
            byte[] sent = printer.print(greys(32), 1, config);
            String s = received(tails[k]);
            // it returns just what the printer got
            assertTrue(s.endsWith(new String(sent, StandardCharsets.ISO_8859_1)));
            int at = s.indexOf(heads[k]) + heads[k].length();
            assertTrue(s, at >= heads[k].length());
            byte[] dots = s.substring(at, at + 32).getBytes(StandardCharsets.ISO_8859_1);
            if (sets[k] == ZPL) {
                Inflater inf = new Inflater();
                inf.setInput(Base64.getMimeDecoder().decode(s.substring(at, s.indexOf(':', at))));
                assertEquals(32, inf.inflate(dots));
            }
            // dark dots black, light ones white; TSPL sets the bit for white
            for (int i = 0; i < 32; i++) assertEquals(i % 2 == 0 ^ k == 0 ? -1 : 0, dots[i]);
            tearDown();
        }
    }

    @Test
    public void slicesAndCopies() {
        PrinterConfig config = new PrinterConfig();
        config.setSize(4, 2);
        config.setSlice(true);
        config.setPrintCount(3);
        List<Cmd> cmds = BitmapCommandBuilder.build(config, greys(40), 1);
        assertEquals(3, cmds.size());
        String last = new String(cmds.get(2).getBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(last.startsWith("\r\nSIZE 4 mm,2 mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nBITMAP 0,0,4,8,0,"));
        assertTrue(last.endsWith("PRINT 3\r\n"));
        config.setInstruction(UNKNOWN);
        assertTrue(BitmapCommandBuilder.build(config, greys(8), 1).isEmpty());
    }

    @Test
    public void printsSelfTestPage() throws Exception {
        connect(ESC);
        printer.printSelfTestPage(ESC);
        assertEquals("\u001d(A\u0002\u0000\u0000\u0002", received("\u0002"));
    }
}
