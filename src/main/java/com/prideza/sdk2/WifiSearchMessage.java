package com.prideza.sdk2;

import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.Arrays;
import java.util.Locale;

/**
 * The search packet that every network printer answers: operation 'S' for the broadcast MAC
 * FF:FF:FF:FF:FF:FF. A printer answers with 'Y', '[', its six MAC bytes, ']', the printer key, its
 * four IP bytes and its TCP port in two bytes, high byte first.
 */
public class WifiSearchMessage extends MacCommand {
    private static final int ANSWER_LENGTH = 9 + PRINTER_KEY.length + 6;

    public WifiSearchMessage() {
        super('S', "FF:FF:FF:FF:FF:FF", new byte[0]);
    }

    /**
     * The printer that sent this answer, or null for anything that is not a printer's answer,
     * such as the search packet itself coming back.
     */
    public static WifiPrinterDevice parseResponse(byte[] data) {
        if (data == null || data.length != ANSWER_LENGTH || data[0] != 'Y' || data[1] != '[' || data[8] != ']'
                || !Arrays.equals(Arrays.copyOfRange(data, 9, 9 + PRINTER_KEY.length), PRINTER_KEY)) {
            return null;
        }
        int at = 9 + PRINTER_KEY.length;
        String ip = (data[at] & 0xFF) + "." + (data[at + 1] & 0xFF) + "." + (data[at + 2] & 0xFF) + "." + (data[at + 3] & 0xFF);
        int port = ((data[at + 4] & 0xFF) << 8) | (data[at + 5] & 0xFF);
        String mac = String.format(Locale.ROOT, "%02X:%02X:%02X:%02X:%02X:%02X",
                data[2], data[3], data[4], data[5], data[6], data[7]);
        return new WifiPrinterDevice(ip, port, mac);
    }
}
