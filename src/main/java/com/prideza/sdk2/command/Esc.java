package com.prideza.sdk2.command;

import android.graphics.Bitmap;

public class Esc extends Cmd {
    public static byte[] getPrinterStatusBytes() { throw new UnsupportedOperationException("SKELETON"); }
    public void initPrinter() { throw new UnsupportedOperationException("SKELETON"); }
    public void setPrintableWidth(int width) { throw new UnsupportedOperationException("SKELETON"); }
    public void addBitmap(Bitmap bitmap, boolean x) { throw new UnsupportedOperationException("SKELETON"); }
    public void setTextFont(int font) { throw new UnsupportedOperationException("SKELETON"); }
    public void setTextMultiply(int w, int h) { throw new UnsupportedOperationException("SKELETON"); }
    public void addText(String text) { throw new UnsupportedOperationException("SKELETON"); }
    public void setQrcodeModuleSize(int size) { throw new UnsupportedOperationException("SKELETON"); }
    public void addQrcode(String content) { throw new UnsupportedOperationException("SKELETON"); }
    public void printAndFeedBackLines(int lines) { throw new UnsupportedOperationException("SKELETON"); }
}
