package com.prideza.sdk2;

/**
 * How a connection reports its events to the Printer that owns it.
 */
public interface ConnectionListenerInternal {
    void onPrinterConnected();

    void onPrinterConnectFail();

    void onPrinterDisconnect();
}
