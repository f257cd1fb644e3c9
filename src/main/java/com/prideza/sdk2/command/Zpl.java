package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.ZplCompressUtil;

import java.nio.charset.StandardCharsets;

/**
 * Builds a ZPL label: ^XA, the label's commands, ^XZ.
 */
public class Zpl extends Cmd {

    /**
     * ~HS, the host status query; the printer answers three STX...ETX lines of comma separated
     * fields (line 1: paper out at field 1, pause at 2, formats in buffer at 4, corrupt RAM at 9,
     * under/over temperature at 10 and 11; line 2: head up at 2, ribbon out at 3, labels
     * remaining at 8).
     */
    public static byte[] getPrinterStatusBytes() {
        return new byte[]{0x7E, 0x48, 0x53};
    }

    private void addText(String text) {
        addData(text.getBytes(StandardCharsets.US_ASCII));
    }

    public void addStart() {
        addText("^XA");
    }

    public void addPrintWidth(int width) {
        addText("^PW" + width);
    }

    public void addLabelLength(int length) {
        addText("^LL" + length);
    }

    /**
     * ^GFA with the dots as a :Z64: field (zlib and Base64 with its CRC), one set bit per black
     * dot, rows rounded up to whole bytes; the bitmap should already be black and white.
     */
    public void addBitmap(int x, int y, Bitmap bitmap) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        byte[] dots = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, true);
        addText("^FO" + x + "," + y + "^GFA," + dots.length + "," + dots.length + "," + widthBytes + ","
                + ZplCompressUtil.z64(dots) + "^FS");
    }

    public void addPrintQuantity(int count) {
        addText("^PQ" + count);
    }

    public void addEnd() {
        addText("^XZ");
    }
}
