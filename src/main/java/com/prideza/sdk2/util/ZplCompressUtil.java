/*
 * Builds ZPL data strings and a run-length text codec. z64 runs bytes through ZLibUtils.zLib and
 * MIME Base64, and b64 does the Base64 step alone; each wraps the text as ':Z64:' or ':B64:', the
 * text, ':' and a CRC-16/XMODEM of the encoded text. zip and unzip form a pair: zip cuts text into
 * fixed-length pieces with split, writes a piece equal to the previous one as ':', and writes each
 * character run as count letters from getLengthFlag. unzip adds those letters back up through the
 * static map, which the first zip or unzip call builds.
 */
package com.prideza.sdk2.util;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ZplCompressUtil {

    public static String z64(byte[] data) {
        try {
            // The CRC is taken over the Base64 text rather than the raw bytes, and its high byte
            // then low byte each go through HexUtil.hex; an IOException is printed and null is
            // returned.
            byte[] values = ZLibUtils.zLib(data);
            values = Base64.getMimeEncoder().encode(values);
            final short crc = crc16Xmodem(values, 0, values.length);
            return ":Z64:" + new String(values) + ":" + HexUtil.hex((byte) (crc >> 8)) + HexUtil.hex((byte) (crc & 0xFF));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String b64(byte[] data) {
        // Framing and CRC are the same as z64 without the compression step, so only the prefix
        // differs.
        byte[] values = Base64.getMimeEncoder().encode(data);
        final short crc = crc16Xmodem(values, 0, values.length);
        return ":B64:" + new String(values) + ":" + HexUtil.hex((byte) (crc >> 8)) + HexUtil.hex((byte) (crc & 0xFF));
    }

    public static short crc16Xmodem(byte[] buffer, int offset, int length) {
        // Polynomial 0x1021 and start value 0, with no reflection and no final XOR; each byte
        // enters the top of the register and is shifted out one bit at a time.
        short crc = 0;
        for (int i = offset, len = offset + length; i < len; i++) {
            // The byte is sign-extended, but the compound assignment narrows the result back to
            // short, so only bits 8–15 change; byte -1 gives 0xFFFFFF00 and contributes 0xFF00.
            crc ^= (buffer[i] << 8);
            for (byte j = 0; j < 8; j++) {
                // crc is promoted with sign extension, so masking with 0x8000 still tests bit 15
                // alone.
                if ((crc & 0x8000) != 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc = (short) (crc << 1);
                }
            }
        }
        return crc;
    }

    /**
     * Encodes a run count as letters that unzip sums: multiples of twenty become 'g' (20) up to
     * 'z' (400), and the remainder 1–19 becomes 'G'–'Y'. For 45, z=2 and m=5 give 'h' (40) then
     * 'K' (5).
     */
    private static String getLengthFlag(int length) {
        if (length <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int z = length / 20;
        int m = length % 20;
        if (z > 0) {
            char code;
            // Above twenty twenties, each 'z' stands for 400 and z%20 picks one more letter: 510
            // gives z=25, so 'z', then 'k' (100), then 'P' (10). A zero remainder adds no letter,
            // because 'f' is below 'g'.
            if (z > 20) {
                for (int i = 0; i < z / 20; i++) {
                    builder.append('z');
                }
                code = (char) (z % 20 + 102);
                if (code >= 'g') {
                    builder.append(code);
                }
            } else {
                code = (char) (102 + z);
                builder.append(code);
            }
        }
        if (m > 0) {
            builder.append((char) (m + 70));
        }
        return builder.toString();
    }

    /**
     * Maps each count letter to its value; initMap builds it on the first zip or unzip call, and
     * all callers share it after that.
     */
    private static Map<String, Integer> map;

    private static void initMap() {
        map = new HashMap<String, Integer>();
        map.put("G", 1);
        map.put("H", 2);
        map.put("I", 3);
        map.put("J", 4);
        map.put("K", 5);
        map.put("L", 6);
        map.put("M", 7);
        map.put("N", 8);
        map.put("O", 9);
        map.put("P", 10);
        map.put("Q", 11);
        map.put("R", 12);
        map.put("S", 13);
        map.put("T", 14);
        map.put("U", 15);
        map.put("V", 16);
        map.put("W", 17);
        map.put("X", 18);
        map.put("Y", 19);
        map.put("g", 20);
        map.put("h", 40);
        map.put("i", 60);
        map.put("j", 80);
        map.put("k", 100);
        map.put("l", 120);
        map.put("m", 140);
        map.put("n", 160);
        map.put("o", 180);
        map.put("p", 200);
        map.put("q", 220);
        map.put("r", 240);
        map.put("s", 260);
        map.put("t", 280);
        map.put("u", 300);
        map.put("v", 320);
        map.put("w", 340);
        map.put("x", 360);
        map.put("y", 380);
        map.put("z", 400);
    }

    /**
     * Pieces are length characters each, and the last piece holds the remainder: 10 characters
     * with length 4 give 0–4, 4–8 and 8–10. Null gives null, text no longer than length comes back
     * as one piece, and length 0 with non-empty text throws ArithmeticException.
     */
    public static String[] split(String text, int length) {
        if (text == null) {
            return null;
        }
        if (text.length() <= length) {
            return new String[]{text};
        }
        int fullPieces = text.length() / length;
        int rest = text.length() % length;
        String[] array = new String[fullPieces + (rest > 0 ? 1 : 0)];
        int current = 0;
        int index = 0;
        while (current < text.length()) {
            int end = current + length;
            // Only the last piece can run past the end, and rest is nonzero there.
            if (end > text.length()) {
                end = current + rest;
            }
            array[index++] = text.substring(current, end);
            current = end;
        }
        return array;
    }

    /**
     * zpl 模板指令压缩
     *
     * @param origin 原始数据
     * @param limit  单行数据超过多少指定长度压缩
     */
    public static String zip(String origin, int limit) {
        if (origin == null || origin.isEmpty()) {
            return "";
        }
        // Input shorter than limit comes back unencoded, but input of exactly limit characters is
        // encoded.
        if (origin.length() < limit) {
            return origin;
        }
        if (map == null) {
            initMap();
        }
        StringBuilder builder = new StringBuilder();
        String[] array = split(origin, limit);
        String lastLine = "";
        for (String line : array) {
            if(line.length()==0)continue;
            // lastLine changes only when a piece is encoded, so each later piece equal to it
            // becomes one ':'.
            if (lastLine.equals(line)) {
                builder.append(':');
            } else {
                char last = line.charAt(0);
                int count = 0;
                // Every run, even a run of one, becomes getLengthFlag(count) followed by the
                // character: 'AAAB' gives 'IAGB' (I=3, G=1).
                for (int i = 0; i < line.length(); i++) {
                    char current = line.charAt(i);
                    if (last == current) {
                        count++;
                    } else {
                        builder.append(getLengthFlag(count)).append(last);
                        last = current;
                        count = 1;
                    }
                    // Nothing follows the last run to close it, so it is flushed when the loop
                    // reaches the final index.
                    if (i == line.length() - 1) {
                        builder.append(getLengthFlag(count)).append(last);
                    }
                }
                lastLine = line;
            }
        }
        return builder.toString();
    }

    /**
     * Takes a-f as A-F, then writes each 0-9/A-F character as many times as the count letters
     * before it add up to, and resets the count. For example, "GHA" gives "AAA". Characters not in
     * the map and not hex digits are ignored.
     */
    public static String unzip(String origin) {
        if (map == null) {
            initMap();
        }
        char[] chars = origin.toCharArray();
        int count = 0;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            // Lowercase a–f become hex digits here, so they never reach the map; the map's
            // lowercase count letters begin at 'g'.
            char current = chars[i] >= 'a' && chars[i] <= 'f' ? Character.toUpperCase(chars[i]) : chars[i];
            if ((current >= '0' && current <= '9') || (current >= 'A' && current <= 'F')) {
                // A digit with no count letters before it is dropped. Counts add across letters,
                // so 'zkA' gives 500 'A's.
                if (count > 0) {
                    for (int x = 0; x < count; x++) {
                        result.append(current);
                    }
                }
                count = 0;
            } else {
                Integer num = map.get(String.valueOf(current));
                if (num != null && num > 0) {
                    count += num;
                }
            }
        }
        return result.toString();
    }
}
