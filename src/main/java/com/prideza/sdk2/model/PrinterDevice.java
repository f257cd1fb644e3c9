package com.prideza.sdk2.model;

/**
 * A printer found by a search or given by the caller; the subclass tells how to reach it.
 */
public abstract class PrinterDevice {
    public abstract String getPrinterName();
}
