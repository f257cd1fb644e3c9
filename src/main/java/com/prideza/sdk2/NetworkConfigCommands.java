package com.prideza.sdk2;

public class NetworkConfigCommands {
    public static byte[] ipCommand(String ip) { throw new UnsupportedOperationException("SKELETON"); }
    public static byte[] gatewayCommand(String gateway) { throw new UnsupportedOperationException("SKELETON"); }
    public static byte[] netmaskCommand(String netmask) { throw new UnsupportedOperationException("SKELETON"); }
}
