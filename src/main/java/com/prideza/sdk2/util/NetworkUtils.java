package com.prideza.sdk2.util;

public final class NetworkUtils {
    public static boolean getIP(String ip, byte[] out) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean getMac(String mac, byte[] out) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean isAvailableByPing(String ip) { throw new UnsupportedOperationException("SKELETON"); }
}
