package com.prideza.sdk2.model;

public class PrintStatus {
    public PrintStatus(byte code, int orderNumber) { throw new UnsupportedOperationException("SKELETON"); }
    public String getMessage() { throw new UnsupportedOperationException("SKELETON"); }
}
