package com.prideza.sdk2.model;

public class PrinterState {
    public int getStatus() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isOutOfPaper() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isOpenCover() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isJampPaper() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isPausePrint() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isPrinting() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isOtherError() { throw new UnsupportedOperationException("SKELETON"); }
}
