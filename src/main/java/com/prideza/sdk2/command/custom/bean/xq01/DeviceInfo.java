package com.prideza.sdk2.command.custom.bean.xq01;

public class DeviceInfo {
    public DeviceInfo(byte[] data) { throw new UnsupportedOperationException("SKELETON"); }
}
