package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.WifiPrinterDevice;

public class WifiSearchMessage extends Cmd {
    public static WifiPrinterDevice parseResponse(byte[] data) { throw new UnsupportedOperationException("SKELETON"); }
}
