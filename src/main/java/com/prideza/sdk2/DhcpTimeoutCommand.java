package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class DhcpTimeoutCommand extends Cmd {
    public DhcpTimeoutCommand(String mac, byte timeout) { throw new UnsupportedOperationException("SKELETON"); }
}
