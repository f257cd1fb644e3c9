package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.command.Esc;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.Zpl;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;

import java.nio.charset.StandardCharsets;

/**
 * The status query of one command set; UNKNOWN has no query and sends nothing.
 */
public class StatusQueryCommand extends Cmd {

    public StatusQueryCommand(Instruction instruction) {
        addData(queryBytes(instruction));
    }

    static byte[] queryBytes(Instruction instruction) {
        if (instruction == null) {
            return null;
        }
        switch (instruction) {
            case TSC:
                return Tspl.getPrinterStatusBytes();
            case CPCL:
                return Cpcl.getPrinterStatusBytes();
            case ESC:
                return Esc.getPrinterStatusBytes();
            case ZPL:
                return Zpl.getPrinterStatusBytes();
            default:
                return null;
        }
    }

    /**
     * Turns the reply to this set's status query into a state in the common (TSPL) layout; null
     * when there is no reply or it is not a valid answer of that set.
     */
    public static PrinterState parseState(byte[] data, Instruction instruction) {
        if (data == null || data.length == 0 || instruction == null) {
            return null;
        }
        switch (instruction) {
            case TSC:
                return data.length == 1 ? new PrinterState(data[0]) : null;
            case CPCL:
                return data.length == 1 ? parseCpcl(data[0]) : null;
            case ESC:
                return data.length == 1 ? parseEsc(data[0]) : null;
            case ZPL:
                return parseZpl(new String(data, StandardCharsets.US_ASCII));
            default:
                return null;
        }
    }

    /**
     * ESC h: 0x01 busy, 0x02 paper out, 0x04 latch open, 0x08 battery low; higher bits are unused.
     */
    private static PrinterState parseCpcl(byte b) {
        if ((b & 0xF0) != 0) {
            return null;
        }
        int s = 0;
        if ((b & 0x01) != 0) s |= PrinterState.PRINTING;
        if ((b & 0x02) != 0) s |= PrinterState.OUT_OF_PAPER;
        if ((b & 0x04) != 0) s |= PrinterState.COVER_OPEN;
        if ((b & 0x08) != 0) s |= PrinterState.OTHER_ERROR;
        return new PrinterState(s);
    }

    /**
     * DLE EOT 2: bits 1 and 4 are always set, 0 and 7 clear; 0x04 cover open, 0x20 stopped at
     * paper end, 0x40 error.
     */
    private static PrinterState parseEsc(byte b) {
        if ((b & 0x93) != 0x12) {
            return null;
        }
        int s = 0;
        if ((b & 0x04) != 0) s |= PrinterState.COVER_OPEN;
        if ((b & 0x20) != 0) s |= PrinterState.OUT_OF_PAPER;
        if ((b & 0x40) != 0) s |= PrinterState.OTHER_ERROR;
        return new PrinterState(s);
    }

    /**
     * ~HS: at least two STX...ETX lines, the first with 12 fields, the second with 9 or more.
     */
    private static PrinterState parseZpl(String text) {
        String[] lines = new String[2];
        int from = 0;
        for (int i = 0; i < 2; i++) {
            int stx = text.indexOf('\u0002', from);
            int etx = stx < 0 ? -1 : text.indexOf('\u0003', stx);
            if (etx < 0) {
                return null;
            }
            lines[i] = text.substring(stx + 1, etx);
            from = etx + 1;
        }
        String[] a = lines[0].split(",");
        String[] b = lines[1].split(",");
        if (a.length < 12 || b.length < 9) {
            return null;
        }
        try {
            int s = 0;
            if (Integer.parseInt(a[1].trim()) != 0) s |= PrinterState.OUT_OF_PAPER;
            if (Integer.parseInt(a[2].trim()) != 0) s |= PrinterState.PAUSE;
            if (Integer.parseInt(a[4].trim()) > 0 || Long.parseLong(b[8].trim()) > 0) s |= PrinterState.PRINTING;
            if (Integer.parseInt(a[9].trim()) != 0 || Integer.parseInt(a[10].trim()) != 0
                    || Integer.parseInt(a[11].trim()) != 0) s |= PrinterState.OTHER_ERROR;
            if (Integer.parseInt(b[2].trim()) != 0) s |= PrinterState.COVER_OPEN;
            if (Integer.parseInt(b[3].trim()) != 0) s |= PrinterState.OUT_OF_RIBBON;
            return new PrinterState(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
