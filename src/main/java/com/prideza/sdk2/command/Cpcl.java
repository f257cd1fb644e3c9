package com.prideza.sdk2.command;

public class Cpcl extends Cmd {
    public static byte[] getPrinterStatusBytes() { throw new UnsupportedOperationException("SKELETON"); }
}
