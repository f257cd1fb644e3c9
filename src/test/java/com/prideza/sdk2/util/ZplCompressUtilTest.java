/*
 * Checks the ZPL compression helpers. z64 and b64 give colon-separated fields: a tag, a payload
 * that decodes back to the input, and a CRC-16/XMODEM of the payload text in four hex digits. zip
 * run-length encodes rows of hex digits, and unzip restores them.
 */
package com.prideza.sdk2.util;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.zip.Inflater;

import org.junit.Test;

public class ZplCompressUtilTest {
    @Test
    public void z64AndB64DecodeBackWithTheirCrc() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7 == 0 ? 0xFF : i / 50);
        // Splitting on ':' gives an empty first field, the tag, the payload and the CRC.
        String[] z = ZplCompressUtil.z64(data).split(":");
        assertEquals("Z64", z[1]);
        Inflater inf = new Inflater();
        // The MIME decoder accepts line breaks in the payload.
        inf.setInput(Base64.getMimeDecoder().decode(z[2]));
        byte[] back = new byte[400];
        assertEquals(300, inf.inflate(back));
        assertTrue(inf.finished());
        assertArrayEquals(data, java.util.Arrays.copyOf(back, 300));
        // The CRC covers the Base64 text, not the raw data.
        short crc = ZplCompressUtil.crc16Xmodem(z[2].getBytes(), 0, z[2].length());
        assertEquals(String.format("%04X", crc & 0xFFFF), z[3]);
        assertEquals(":B64:AQL/:" + String.format("%04X", ZplCompressUtil.crc16Xmodem("AQL/".getBytes(), 0, 4) & 0xFFFF),
                ZplCompressUtil.b64(new byte[]{1, 2, -1}));
        // CRC-16/XMODEM check value
        assertEquals((short) 0x31C3, ZplCompressUtil.crc16Xmodem("x123456789".getBytes(), 1, 9));
    }

    @Test
    public void zipAndUnzipBack() {
        String rows = "AAAB" + "0000" + "0000" + "FFFF";
        String zipped = ZplCompressUtil.zip(rows, 4);
        // IA is three A, GB one B, J0 four 0 and JF four F, while the repeated 0000 row becomes
        // ':'.
        assertEquals("IAGBJ0:JF", zipped);
        assertEquals("AAAB0000FFFF", ZplCompressUtil.unzip(zipped));
        String longRun = "F".repeat(1000) + "0".repeat(45);
        // Run counts add up: z is 400 and p is 200, so zzpF is 1000 F; h is 40 and K is 5, so hK0
        // is 45 zeros.
        assertEquals("zzpFhK0", ZplCompressUtil.zip(longRun, 1045));
        assertEquals(longRun, ZplCompressUtil.unzip(ZplCompressUtil.zip(longRun, 1045)));
        assertEquals("abc", ZplCompressUtil.zip("abc", 4));
    }
}
