package com.prideza.sdk2;

import static com.prideza.sdk2.StatusQueryCommand.parseState;
import static com.prideza.sdk2.model.Instruction.*;
import static org.junit.Assert.*;

import com.prideza.sdk2.model.PrinterState;

import org.junit.Test;

public class StatusQueryCommandTest {
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void parsesEachSetsReplyAndRejectsBadOnes() {
        PrinterState s = parseState(b(0x24), TSC);
        assertTrue(s.isOutOfPaper() && s.isPrinting() && !s.isOpenCover());
        assertTrue(parseState(b(0x82), TSC).isJampPaper());
        s = parseState(b(0x05), CPCL);
        assertTrue(s.isPrinting() && s.isOpenCover() && !s.isOutOfPaper());
        s = parseState(b(0x36), ESC);
        assertTrue(s.isOpenCover() && s.isOutOfPaper() && !s.isOtherError());
        assertEquals(0, parseState(b(0x12), ESC).getStatus());
        String line2 = "\u0002000,0,1,0,0,2,4,0,00000000,1,000\u0003\r\n";
        s = parseState(("\u0002030,1,1,0600,0,0,0,0,000,0,0,0\u0003\r\n" + line2).getBytes(), ZPL);
        assertTrue(s.isOutOfPaper() && s.isPausePrint() && s.isOpenCover() && !s.isPrinting());
        // null, empty, wrong length, fixed bits wrong, short ZPL line, no set
        assertNull(parseState(null, TSC));
        assertNull(parseState(new byte[0], ESC));
        assertNull(parseState(b(0, 0), TSC));
        assertNull(parseState(b(0x40), CPCL));
        assertNull(parseState(b(0x00), ESC));
        assertNull(parseState(("\u0002030,1,1\u0003\r\n" + line2).getBytes(), ZPL));
        assertNull(parseState(b(0), UNKNOWN));
        assertEquals(0, new StatusQueryCommand(UNKNOWN).getBytes().length);
    }
}
