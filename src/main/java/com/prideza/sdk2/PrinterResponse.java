package com.prideza.sdk2;

/**
 * Receives one answer of the printer; null stands for no answer.
 */
public interface PrinterResponse<T> {
    void onPrinterResponse(T data);
}
