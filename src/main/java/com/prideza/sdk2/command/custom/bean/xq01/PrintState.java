package com.prideza.sdk2.command.custom.bean.xq01;

public class PrintState {
    public PrintState(byte[] data) { throw new UnsupportedOperationException("SKELETON"); }
}
