/*
 * Wraps caller-supplied bytes as a command, sending them unchanged with the given response timeout
 * and read-until-timeout flag.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class RawCommand extends Cmd {

    public byte[] data;

    public RawCommand(byte[] data, int timeout, boolean readAll) {
        this.data = data;
        setResponseTimeout(timeout);
        setReadUntilTimeout(readAll);
    }

    @Override
    public byte[] getBytes() {
        return data;
    }
}
