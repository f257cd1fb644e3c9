package com.prideza.sdk2.util;

public final class HexUtil {
    public static byte[] bytes(String hex) { throw new UnsupportedOperationException("SKELETON"); }
    public static String hex(byte b) { throw new UnsupportedOperationException("SKELETON"); }
    public static String hex(byte[] bytes) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean compareHexStrIgnoreSpace(String a, String b) { throw new UnsupportedOperationException("SKELETON"); }
}
