/*
 * Tests XQ01Cmd's frame building and reply parsing against fixed byte strings written in hex
 * through HexUtil. framesCarryTheirCrc appends several commands to one buffer and checks that each
 * frame ends in flash_crc32_ret computed over the bytes after 1F 55. It also checks that
 * out-of-range input adds almost nothing. parsesReplies feeds text and binary replies to the parse
 * methods and checks the fields they return, the lines they skip and their error values.
 */
package com.prideza.sdk2.command.custom;

import static com.prideza.sdk2.util.HexUtil.bytes;
import static com.prideza.sdk2.util.HexUtil.hex;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XQ01CmdTest {
    @Test
    public void framesCarryTheirCrc() {
        XQ01Cmd c = new XQ01Cmd();
        // the CRC code gives the checksums written into the fixed frames
        assertEquals("12 E4 B2 5D", hex(c.flash_crc32_ret(bytes("01 00 06 13 00"))));
        // Each byte takes three characters in the hex text, so substring(18) skips six bytes and
        // leaves the four checksum bytes.
        assertEquals("C8 4B 7E 73", hex(c.getHandshakeCmd()).substring(18));
        c.setTimeFormat(XQ01Cmd.DateFormat.YMD, XQ01Cmd.SetType.both);
        c.addSetTimeFormatCmd(0x13);
        c.restoreKeyCmd();
        c.setShutdownTime(12, 30);
        // Frames come out in call order. In the last one, 0C 1E carries the shutdown time 12 and
        // 30.
        assertEquals("0D 0A 0D 0A 1F 55 01 00 06 12 01 53 0C AB CF 0D 0A 1F 55 01 00 06 13 01 FE 87 40 7B 0D 0A"
                + " 0D 0A 1F 55 01 00 06 02 13 " + hex(c.flash_crc32_ret(bytes("01 00 06 02 13")))
                + " 0D 0A 1F 55 01 00 05 07 " + hex(c.flash_crc32_ret(bytes("01 00 05 07")))
                + " 1F 1B 1F 2E 11 12 13 14 0C 1E 0D 0A", hex(c.getBytes()));
        XQ01Cmd bad = new XQ01Cmd();
        // Shutdown time 0:04, plus a bitmap 8 wide instead of 208, leave a buffer of only two
        // bytes, far shorter than any frame above.
        bad.setShutdownTime(0, 4);
        bad.addSignOrRemarkCmd(android.graphics.Bitmap.createBitmap(8, 24, android.graphics.Bitmap.Config.ARGB_8888));
        assertEquals(2, bad.getBytes().length);
        // a blank (transparent) 208 x 24 bitmap goes out as 624 zero bytes
        XQ01Cmd blank = new XQ01Cmd();
        blank.restoreDefaultMode();
        byte[] f = blank.getBytes();
        assertEquals("0D 0A 0D 0A 1F 55 01 02 75 01", hex(java.util.Arrays.copyOf(f, 10)));
        // 10 header bytes, then 624 = 208 * 24 / 8 bytes at one bit per dot, then 4 more bytes.
        assertEquals(10 + 624 + 4, f.length);
        for (int i = 10; i < 634; i++) assertEquals(0, f[i]);
    }

    @Test
    public void parsesReplies() {
        XQ01Cmd c = new XQ01Cmd();
        // The format is chosen by keyword: DAY with MINUTE gives YMDHm, HOUR alone gives YMDH, and
        // unknown text gives null.
        assertEquals(XQ01Cmd.DateFormat.YMDHm, c.analyzeRespTimeFormat("DAY MINUTE".getBytes()));
        assertEquals(XQ01Cmd.DateFormat.YMDH, c.analyzeRespTimeFormat("HOUR".getBytes()));
        assertNull(c.analyzeRespTimeFormat("?".getBytes()));
        assertEquals("/", c.analyzeRespTimeSeparator("SEP:/\r\n".getBytes()));
        // The line "bad" is skipped and nothing after SEND_END is read, so only records 1 and 7
        // remain.
        java.util.List<XQ01Cmd.PrintRecord> r = c.analyzeRespPrintMemory("1:1000 t:1\r\nbad\r\n7:2000 t:2\r\nSEND_END\r\n8:3000 t:3".getBytes());
        assertEquals(2, r.size());
        assertEquals(7, r.get(1).getIndex());
        // getTime is the number after the colon, taken as epoch milliseconds.
        assertEquals(2000, r.get(1).getTime().getTime());
        // The two bytes after the marker are hours and minutes, 02 1E giving 2 and 30; a single
        // byte after it gives -1, -1.
        assertArrayEquals(new int[]{2, 30}, c.analyzeRespShutdownTime(bytes("00 54 69 6D 65 3A 02 1E")));
        assertArrayEquals(new int[]{0, 30}, c.analyzeRespShutdownTime(bytes("54 69 6D 65 3A FF FF")));
        assertArrayEquals(new int[]{-1, -1}, c.analyzeRespShutdownTime(bytes("54 69 6D 65 3A 02")));
        assertTrue(c.recognizePrinter(bytes("1F 55 03 00 08 00 00 00 09 BA 74 CC 22")));
        // One extra trailing byte is enough to fail recognition.
        assertFalse(c.recognizePrinter(bytes("1F 55 03 00 08 00 00 00 09 BA 74 CC 22 00")));
        byte[] ok = bytes("1F 55 03 00 08 05 00 00 02 " + hex(c.flash_crc32_ret(bytes("03 00 08 05 00 00 02"))));
        // The result holds byte 8 (02) and byte 5 (05) of the frame; changing a body byte without
        // updating the CRC then gives -1, -1.
        assertArrayEquals(new byte[]{2, 5}, c.parseRespCmd(ok));
        ok[6] = 1;
        assertArrayEquals(new byte[]{-1, -1}, c.parseRespCmd(ok));
        assertTrue(c.analyzeRespPrintState(new byte[]{4}).getState().isOutOfPaper());
        // A null reply gives status -1.
        assertEquals(-1, c.analyzeRespPrintState(null).getStatus());
        assertEquals("V1.2", c.analyzeRespDeviceInfo("\r\nV1.2\r\n".getBytes()).getVersion());
        assertEquals(3, c.analyzeRespKeyAction("KEY 2:3,40,5".getBytes()).getType());
    }
}
