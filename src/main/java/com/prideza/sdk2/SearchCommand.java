/*
 * Builds a search datagram aimed at one printer: the constructor parses the MAC and IP strings,
 * and getBytes lays out a header, the six MAC bytes, a fixed ASCII key and the IP text, or returns
 * null when either parse failed.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

public class SearchCommand extends Cmd {

    public String ipAddress;
    public boolean valid = false;
    public byte[] ipBytes = new byte[4];
    public byte[] macBytes = new byte[6];
    public final byte[] printerKey = "YJKE02GPRINTERGPS".getBytes(Charset.forName("ascii"));

    public SearchCommand(String macAddress, String ipAddress) {
        // Both parsers must succeed; otherwise ipAddress stays null and getBytes returns null.
        boolean macValid = NetworkUtils.getMac(macAddress, macBytes);
        boolean ipValid = NetworkUtils.getIP(ipAddress, ipBytes);
        if (macValid && ipValid) {
            this.ipAddress = ipAddress;
            valid = true;
        } else {
            valid = false;
        }
    }

    @Override
    public byte[] getBytes() {
        if (!valid) {
            return null;
        }

        int dataLength = 9 + printerKey.length;
        byte[] ipBuffer = ipAddress.getBytes(Charset.forName("ascii"));
        byte[] dataBuffer = new byte[dataLength + ipBuffer.length];

        // Data Header
        dataBuffer[0] = 'B';
        dataBuffer[1] = '[';

        // MAC Address
        dataBuffer[2] = macBytes[0];
        dataBuffer[3] = macBytes[1];
        dataBuffer[4] = macBytes[2];
        dataBuffer[5] = macBytes[3];
        dataBuffer[6] = macBytes[4];
        dataBuffer[7] = macBytes[5];
        dataBuffer[8] = ']';

        // Printer Key
        System.arraycopy(printerKey, 0, dataBuffer, 9, printerKey.length);
        System.arraycopy(ipBuffer, 0, dataBuffer, dataLength, ipBuffer.length);

        return dataBuffer;
    }
}
