/*
 * Compresses a byte array into one complete zlib stream in memory with a default-level Deflater,
 * whose native memory is released even when writing fails.
 */
package com.prideza.sdk2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/**
 * zlib (RFC 1950) compression.
 */
public final class ZLibUtils {

    private ZLibUtils() {
    }

    /**
     * Compresses the data into a zlib stream (header, deflate data, Adler-32).
     */
    public static byte[] zLib(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        // Initial capacity is a quarter of the input but at least 64 bytes, so 1000 input bytes
        // start at 250.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 4))) {
            deflater.setInput(data);
            deflater.finish();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }
}
