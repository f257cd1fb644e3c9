package com.prideza.sdk2.command.custom.bean.xq01;

import java.nio.charset.StandardCharsets;

/**
 * The reply to XQ01Cmd's VERSION query: the firmware version text.
 */
public class DeviceInfo {
    private final String version;

    /**
     * Keeps the reply's text without surrounding blanks and line breaks; null or empty gives a
     * null version.
     */
    public DeviceInfo(byte[] data) {
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        this.version = text.isEmpty() ? null : text;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "DeviceInfo{version=" + version + "}";
    }
}
