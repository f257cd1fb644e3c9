package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

/**
 * A UDP packet for the printer with the given MAC, laid out like SearchCommand's: the operation
 * letter, '[', six MAC bytes, ']', the printer key, then the operation's payload.
 */
abstract class MacCommand extends Cmd {
    static final byte[] PRINTER_KEY = "YJKE02GPRINTERGPS".getBytes(Charset.forName("ascii"));

    public boolean valid;

    /**
     * A null payload marks it invalid, like a MAC that does not parse.
     */
    MacCommand(char operation, String mac, byte[] payload) {
        byte[] macBytes = new byte[6];
        valid = payload != null && NetworkUtils.getMac(mac, macBytes);
        if (valid) {
            addData(new byte[]{(byte) operation, '['});
            addData(macBytes);
            addData((byte) ']');
            addData(PRINTER_KEY);
            addData(payload);
        }
    }

    /**
     * The IP text as ASCII when it is a valid IPv4 address, otherwise null.
     */
    static byte[] ipText(String ip) {
        return NetworkUtils.getIP(ip, new byte[4]) ? ip.getBytes(Charset.forName("ascii")) : null;
    }

    /**
     * Null when the MAC or the payload was invalid.
     */
    @Override
    public byte[] getBytes() {
        return valid ? super.getBytes() : null;
    }
}
