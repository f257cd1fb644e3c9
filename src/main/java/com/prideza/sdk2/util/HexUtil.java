package com.prideza.sdk2.util;

/**
 * Hex text and bytes: two upper-case digits per byte, bytes separated by spaces.
 */
public final class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * Hex text to bytes; spaces (and other white space) between or inside the pairs are ignored,
     * so "1F 55" and "1F55" give the same two bytes.
     */
    public static byte[] bytes(String hex) {
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * One byte as two upper-case digits, e.g. "0A".
     */
    public static String hex(byte b) {
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    /**
     * Bytes as upper-case pairs separated by one space; null gives "".
     */
    public static String hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(hex(b));
        }
        return sb.toString();
    }

    /**
     * True when both texts hold the same hex digits once white space is removed, in any case.
     */
    public static boolean compareHexStrIgnoreSpace(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.replaceAll("\\s", "").equalsIgnoreCase(b.replaceAll("\\s", ""));
    }
}
