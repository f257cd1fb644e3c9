/*
 * Binds one static native Bitmap-returning method to the fimage library, which is loaded at class
 * initialization.
 */
package com.prideza.fimage;

import android.graphics.Bitmap;

public class FImage {

    private FImage() {
    }

    public static native Bitmap threshold(Bitmap bitmap, float threshold, float diff, boolean reverse);

    static {
        System.loadLibrary("fimage");
    }
}
