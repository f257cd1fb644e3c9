package com.prideza.sdk2;

import android.content.Context;

public class SerialPortPrinterConnection extends BaseConnection {
    public SerialPortPrinterConnection(Context context, String path, int baudRate, ConnectionListenerInternal listener) {
        super(context, listener);
        throw new UnsupportedOperationException("SKELETON");
    }
}
