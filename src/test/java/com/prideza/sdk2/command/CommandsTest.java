package com.prideza.sdk2.command;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;


import java.nio.charset.Charset;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private static final Charset GB = Charset.forName("GB18030");
    private static final Charset L1 = Charset.forName("ISO-8859-1");

    /** 16 dots wide, the left 8 black. */
    private static Bitmap halfBlack(int h) {
        Bitmap b = Bitmap.createBitmap(16, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < h; y++) for (int x = 0; x < 8; x++) b.setPixel(x, y, Color.BLACK);
        return b;
    }

    @Test
    public void tsplTextBarcodeQrFilesAndColours() {
        Tspl t = new Tspl(40, 30, 2);
        t.addText(10, 20, Tspl.FONT_TSS24, 0, 1, 1, "价格12");
        t.add1DBarcode(0, 0, Tspl.BARCODE_CODE_128, 50, true, 0, "123");
        t.addQRCode(0, 0, "M", 4, 0, "x");
        t.addDownloadProgramFile("A.BAS", "X".getBytes());
        t.addDownloadProgramFile("A.TXT", "X".getBytes());
        t.addRunProgramFile("A.BAS");
        t.addRunProgramFile("a.bas");
        t.addDownloadDataFile("D.TXT", "XY".getBytes());
        t.addSetBlackColorDensity(150);
        t.addSetRedColorDensity(0);
        t.addSetPrintColor(Tspl.PRINT_COLOR_RED);
        t.addSetPrintColor(Tspl.PRINT_COLOR_BLACK, true, 2);
        assertEquals("\r\nSIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nTEXT 10,20,\"TSS24.BF2\",0,1,1,\"价格12\"\r\n"
                + "BARCODE 0,0,\"128\",50,1,0,2,2,\"123\"\r\nQRCODE 0,0,M,4,A,0,\"x\"\r\n"
                + "DOWNLOAD \"A.BAS\"\r\nX\r\nEOP\r\nRUN \"A.BAS\"\r\nDOWNLOAD \"D.TXT\",2,XY\r\n"
                + "BDARK 100\r\nRDARK 1\r\nSETLAYER 0\r\nSETCOLOR BLACK 2\r\n", new String(t.getBytes(), GB));
    }

    @Test
    public void tsplBitmapsPlainCompressedAndBmp() throws Exception {
        Tspl t = new Tspl();
        t.addBitmap(-3, 0, halfBlack(2), 12, Tspl.BITMAP_MODE.OVERWRITE, false);
        // TSPL: a set bit is a white dot
        assertEquals("\r\nBITMAP 0,0,2,2,0,\u0000\u00ff\u0000\u00ff\r\n", new String(t.getBytes(), L1));

        t = new Tspl();
        t.addDownloadBMP(halfBlack(2), "A.BMP", 12);
        byte[] b = t.getBytes();
        String s = new String(b, L1);
        assertTrue(s.startsWith("\r\nDOWNLOAD \"A.BMP\",58,BM:\u0000\u0000\u0000\u0000\u0000\u0000\u00006\u0000\u0000\u0000(\u0000\u0000\u0000\u0010"));
        assertTrue(s.endsWith("\u0000\u00ff\u0000\u00ff\r\n"));
        assertEquals(22 + 58 + 2, b.length);

        t = new Tspl(50, 1200, 0);
        t.addBitmap(0, 10, halfBlack(9217), 16, Tspl.BITMAP_MODE.OVERWRITE_COMPRESS, false);
        s = new String(t.getBytes(), L1);
        String h1 = "BITMAP 0,10,2,9216,3,", h2 = "BITMAP 0,9226,2,1,3,";
        int i1 = s.indexOf(h1), i2 = s.indexOf(h2);
        assertTrue(i1 > 0 && i2 > i1);
        int len = Integer.parseInt(s.substring(i1 + h1.length(), s.indexOf(',', i1 + h1.length())));
        Inflater inf = new Inflater();
        inf.setInput(t.getBytes(), s.indexOf(',', i1 + h1.length()) + 1, len);
        byte[] dots = new byte[20000];
        assertEquals(9216 * 2, inf.inflate(dots));
        for (int i = 0; i < 9216 * 2; i++) assertEquals(i % 2 == 0 ? 0 : -1, dots[i]);

        t = new Tspl();
        t.addTextByBitmap(0, 0, 0, 48, "gjpqy", Typeface.DEFAULT);
        s = new String(t.getBytes(), L1);
        String[] f = s.substring(s.indexOf("BITMAP ")).split(",", 6);
        int rowBytes = Integer.parseInt(f[2]), rows = Integer.parseInt(f[3]);
        // the descenders fit: the last row of dots is all white
        String lastRow = f[5].substring((rows - 1) * rowBytes, rows * rowBytes);
        assertEquals(new String(new char[rowBytes]).replace('\0', '\u00ff'), lastRow);
    }
}
