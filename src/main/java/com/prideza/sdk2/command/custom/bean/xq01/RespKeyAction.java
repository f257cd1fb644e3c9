package com.prideza.sdk2.command.custom.bean.xq01;

public class RespKeyAction {
    public RespKeyAction(byte[] data) { throw new UnsupportedOperationException("SKELETON"); }
}
