package com.prideza.sdk2;

/**
 * Receives the bytes a printer sends when no command is waiting for a reply.
 */
public interface PrinterReadDataListener {
    void onReadPrinterData(Printer printer, byte[] data);
}
