package com.prideza.sdk2;

import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

/**
 * The network settings sent straight to a printer over its TCP port, one "SET NET" line each.
 * Each returns null for text that is not an IPv4 address, which the TCP write then skips.
 */
public class NetworkConfigCommands {
    public static byte[] ipCommand(String ip) {
        return line("IP", ip);
    }

    public static byte[] gatewayCommand(String gateway) {
        return line("GATEWAY", gateway);
    }

    public static byte[] netmaskCommand(String netmask) {
        return line("NETMASK", netmask);
    }

    private static byte[] line(String name, String address) {
        if (!NetworkUtils.getIP(address, new byte[4])) {
            return null;
        }
        return ("SET NET " + name + " " + address + "\r\n").getBytes(Charset.forName("ascii"));
    }
}
