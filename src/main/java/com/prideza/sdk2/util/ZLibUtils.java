package com.prideza.sdk2.util;

import java.io.IOException;

public final class ZLibUtils {
    public static byte[] zLib(byte[] data) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
}
