package com.prideza.sdk2;

/**
 * Connection events of every Printer, delivered on the main thread.
 */
public interface ConnectionListener {
    void onPrinterConnected(Printer printer);

    void onPrinterConnectFail(Printer printer);

    void onPrinterDisconnect(Printer printer);
}
