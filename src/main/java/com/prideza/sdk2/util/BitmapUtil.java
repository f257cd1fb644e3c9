package com.prideza.sdk2.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.prideza.fimage.FImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap helpers for printing: dot matrices, scaling, rotation and cutting.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * Same as {@link #getDotMatrixOfBitmapForPrint(Bitmap, boolean, boolean)} with set bits for
     * white dots, as TSPL's BITMAP wants them.
     */
    public static byte[] getDotMatrixOfBitmapForPrint(Bitmap bitmap, boolean dither) {
        return getDotMatrixOfBitmapForPrint(bitmap, dither, false);
    }

    /**
     * The bitmap as one bit per pixel, rows top to bottom, each row rounded up to whole bytes with
     * the most significant bit leftmost. A pixel is black when its grey (transparent parts count
     * as white) is below the middle; padding bits are white.
     *
     * @param dither     binarise with error diffusion first (for photos)
     * @param blackIsOne set bits for black dots (ESC, CPCL, ZPL and the XQ01 firmware); otherwise
     *                   set bits for white dots (TSPL BITMAP)
     */
    public static byte[] getDotMatrixOfBitmapForPrint(Bitmap bitmap, boolean dither, boolean blackIsOne) {
        if (dither) {
            bitmap = FImage.threshold(bitmap, 0, 1, false);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        byte[] out = new byte[widthBytes * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int xb = 0; xb < widthBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    boolean black = x < width && grey(row[x]) < 128;
                    if (black == blackIsOne) {
                        b |= 0x80 >> bit;
                    }
                }
                out[y * widthBytes + xb] = (byte) b;
            }
        }
        return out;
    }

    /**
     * Luminance 0 (black) to 255 (white) of a colour laid over white.
     */
    public static int grey(int color) {
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        return 255 - (255 - lum) * a / 255;
    }

    /**
     * Scales with filtering; the same bitmap comes back when it already has that size.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Rotates clockwise by the given degrees; multiples of 360 give the bitmap itself.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Cuts the bitmap top to bottom into parts of the given height; the last part takes the rest.
     */
    public static List<Bitmap> cutBitmapByHeight(Bitmap bitmap, int height) {
        List<Bitmap> parts = new ArrayList<>();
        int total = bitmap.getHeight();
        if (height <= 0 || height >= total) {
            parts.add(bitmap);
            return parts;
        }
        for (int top = 0; top < total; top += height) {
            parts.add(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), Math.min(height, total - top)));
        }
        return parts;
    }
}
