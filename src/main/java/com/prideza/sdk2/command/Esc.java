package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.sdk2.util.BitmapUtil;

import java.nio.charset.Charset;

/**
 * Builds an ESC/POS receipt: text goes out as GB18030, bitmaps as GS v 0 raster.
 */
public class Esc extends Cmd {
    private static final Charset GB18030 = Charset.forName("GB18030");
    /**
     * Rows per GS v 0 block; taller bitmaps are sent as several blocks one under another.
     */
    private static final int RASTER_MAX_ROWS = 2048;

    /**
     * DLE EOT 2, the real-time offline status query; the printer answers one byte.
     */
    public static byte[] getPrinterStatusBytes() {
        return new byte[]{0x10, 0x04, 0x02};
    }

    /**
     * ESC @: clears the buffer and resets the modes.
     */
    public void initPrinter() {
        addData(new byte[]{0x1B, 0x40});
    }

    /**
     * GS W: printable area width in dots.
     */
    public void setPrintableWidth(int width) {
        addData(new byte[]{0x1D, 0x57, (byte) (width & 0xFF), (byte) ((width >> 8) & 0xFF)});
    }

    /**
     * GS v 0 raster, one set bit per black dot, rows rounded up to whole bytes.
     *
     * @param dither true binarises with error diffusion (photos); false cuts at mid grey
     */
    public void addBitmap(Bitmap bitmap, boolean dither) {
        if (bitmap == null) {
            return;
        }
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        byte[] dots = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, dither, true);
        int height = bitmap.getHeight();
        for (int top = 0; top < height; top += RASTER_MAX_ROWS) {
            int rows = Math.min(RASTER_MAX_ROWS, height - top);
            addData(new byte[]{0x1D, 0x76, 0x30, 0x00,
                    (byte) (widthBytes & 0xFF), (byte) ((widthBytes >> 8) & 0xFF),
                    (byte) (rows & 0xFF), (byte) ((rows >> 8) & 0xFF)});
            byte[] block = new byte[rows * widthBytes];
            System.arraycopy(dots, top * widthBytes, block, 0, block.length);
            addData(block);
        }
    }

    /**
     * ESC M n: character font.
     */
    public void setTextFont(int font) {
        addData(new byte[]{0x1B, 0x4D, (byte) font});
    }

    /**
     * GS ! n: character width and height multiples, each 1 to 8.
     */
    public void setTextMultiply(int w, int h) {
        int wm = Math.max(1, Math.min(8, w)) - 1;
        int hm = Math.max(1, Math.min(8, h)) - 1;
        addData(new byte[]{0x1D, 0x21, (byte) ((wm << 4) | hm)});
    }

    /**
     * Text as GB18030; a "\n" in it prints the line.
     */
    public void addText(String text) {
        if (text != null && !text.isEmpty()) {
            addData(text.getBytes(GB18030));
        }
    }

    /**
     * GS ( k, function 167: QR module size in dots.
     */
    public void setQrcodeModuleSize(int size) {
        addData(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size});
    }

    /**
     * GS ( k, functions 180 and 181: stores the UTF-8 content in the QR symbol area and prints it.
     */
    public void addQrcode(String content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        byte[] data = content.getBytes(Charset.forName("UTF-8"));
        int len = data.length + 3;
        addData(new byte[]{0x1D, 0x28, 0x6B, (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), 0x31, 0x50, 0x30});
        addData(data);
        addData(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * ESC d n: prints the buffer and feeds n lines.
     */
    public void printAndFeedBackLines(int lines) {
        addData(new byte[]{0x1B, 0x64, (byte) lines});
    }
}
