package com.prideza.sdk2.command;

import com.prideza.sdk2.ByteArrayBuilder;

/**
 * A command for the printer: the bytes to send, and how long to wait for its reply.
 */
public class Cmd {
    private static final byte[] LINE_FEED = new byte[]{0x0D, 0x0A};

    protected final ByteArrayBuilder data = new ByteArrayBuilder(1024);
    private int responseTimeout = 500;
    private boolean readUntilTimeout = false;

    /**
     * Null or empty data adds nothing.
     */
    public void addData(byte[] bytes) {
        data.append(bytes);
    }

    public void addData(byte b) {
        data.append(b);
    }

    /**
     * Adds the bytes and then CR LF when lineFeed is set.
     */
    public void addData(byte[] bytes, boolean lineFeed) {
        data.append(bytes);
        if (lineFeed) {
            data.append(LINE_FEED);
        }
    }

    public byte[] getBytes() {
        return data.toByteArray();
    }

    /**
     * How long, in ms, the connection waits for the reply to this command.
     */
    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * When set, every byte that arrives until the timeout is the reply, not just the first answer.
     */
    public boolean isReadUntilTimeout() {
        return readUntilTimeout;
    }

    public void setReadUntilTimeout(boolean readUntilTimeout) {
        this.readUntilTimeout = readUntilTimeout;
    }
}
