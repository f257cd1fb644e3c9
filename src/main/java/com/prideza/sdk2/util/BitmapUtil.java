package com.prideza.sdk2.util;

import android.graphics.Bitmap;

import java.util.List;

public final class BitmapUtil {
    public static byte[] getDotMatrixOfBitmapForPrint(Bitmap bitmap, boolean a) { throw new UnsupportedOperationException("SKELETON"); }
    public static byte[] getDotMatrixOfBitmapForPrint(Bitmap bitmap, boolean a, boolean b) { throw new UnsupportedOperationException("SKELETON"); }
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) { throw new UnsupportedOperationException("SKELETON"); }
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) { throw new UnsupportedOperationException("SKELETON"); }
    public static List<Bitmap> cutBitmapByHeight(Bitmap bitmap, int height) { throw new UnsupportedOperationException("SKELETON"); }
}
