package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import com.prideza.sdk2.util.BitmapUtil;

import java.nio.charset.StandardCharsets;

/**
 * Builds a CPCL page: "! 0 200 200 height qty", the page's commands, then PRINT.
 */
public class Cpcl extends Cmd {

    /**
     * ESC h, the status query; the printer answers one byte: 0x01 busy, 0x02 paper out,
     * 0x04 latch (cover) open, 0x08 battery low.
     */
    public static byte[] getPrinterStatusBytes() {
        return new byte[]{0x1B, 0x68};
    }

    private void addText(String text) {
        addData(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Starts a page of the given height in dots, printed qty times.
     */
    public void addPageStart(int height, int qty) {
        addText("! 0 200 200 " + height + " " + qty + "\r\n");
    }

    public void addPageWidth(int width) {
        addText("PAGE-WIDTH " + width + "\r\n");
    }

    /**
     * CG (compressed graphics): the bitmap in binary, one set bit per black dot, rows rounded up
     * to whole bytes; the bitmap should already be black and white.
     */
    public void addBitmap(int x, int y, Bitmap bitmap) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        addText("CG " + widthBytes + " " + bitmap.getHeight() + " " + x + " " + y + " ");
        addData(BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, true));
        addText("\r\n");
    }

    public void addPrint() {
        addText("PRINT\r\n");
    }
}
