package com.prideza.sdk2.util;

import java.net.InetAddress;

/**
 * Parsing of IPv4 and MAC address text into bytes, and a reachability check.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Parses dotted IPv4 text such as "192.168.1.10" into the 4 bytes of out. Returns false, with
     * out left partly written, when the text is null or not four numbers from 0 to 255.
     */
    public static boolean getIP(String ip, byte[] out) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value > 255) {
                return false;
            }
            out[i] = (byte) value;
        }
        return true;
    }

    /**
     * Parses MAC text of six hex pairs, separated by ':' or '-' (or not at all), into the 6 bytes
     * of out. Returns false when the text is null or not such a MAC.
     */
    public static boolean getMac(String mac, byte[] out) {
        if (mac == null || !mac.matches("[0-9A-Fa-f]{2}([:-]?[0-9A-Fa-f]{2}){5}")) {
            return false;
        }
        String hex = mac.replaceAll("[:-]", "");
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return true;
    }

    /**
     * Pings the ip (an ICMP echo, or a TCP probe where that is not allowed) and waits up to a
     * second; true when it answered.
     */
    public static boolean isAvailableByPing(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(1000);
        } catch (Exception e) {
            return false;
        }
    }
}
