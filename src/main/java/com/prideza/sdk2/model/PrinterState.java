package com.prideza.sdk2.model;

/**
 * A printer's state as one status byte in the TSPL layout, whichever command set reported it:
 * 0x01 head or cover open, 0x02 paper jam, 0x04 out of paper, 0x08 out of ribbon, 0x10 paused,
 * 0x20 printing, 0x80 other error. 0 is ready.
 */
public class PrinterState {
    public static final int COVER_OPEN = 0x01;
    public static final int PAPER_JAM = 0x02;
    public static final int OUT_OF_PAPER = 0x04;
    public static final int OUT_OF_RIBBON = 0x08;
    public static final int PAUSE = 0x10;
    public static final int PRINTING = 0x20;
    public static final int OTHER_ERROR = 0x80;

    private final int status;

    public PrinterState(int status) {
        this.status = status & 0xFF;
    }

    public int getStatus() {
        return status;
    }

    public boolean isOutOfPaper() {
        return (status & OUT_OF_PAPER) != 0;
    }

    public boolean isOpenCover() {
        return (status & COVER_OPEN) != 0;
    }

    public boolean isJampPaper() {
        return (status & PAPER_JAM) != 0;
    }

    public boolean isPausePrint() {
        return (status & PAUSE) != 0;
    }

    public boolean isPrinting() {
        return (status & PRINTING) != 0;
    }

    /**
     * Any error not covered by the other flags, out of ribbon included.
     */
    public boolean isOtherError() {
        return (status & (OUT_OF_RIBBON | OTHER_ERROR)) != 0;
    }

    @Override
    public String toString() {
        return "PrinterState{status=0x" + Integer.toHexString(status) + "}";
    }
}
