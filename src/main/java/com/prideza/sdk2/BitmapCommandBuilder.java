package com.prideza.sdk2;

import android.graphics.Bitmap;

import com.prideza.sdk2.command.Cmd;

import java.util.List;

public class BitmapCommandBuilder {
    public static List<Cmd> build(PrinterConfig config, Bitmap bitmap, int threshold) { throw new UnsupportedOperationException("SKELETON"); }
}
