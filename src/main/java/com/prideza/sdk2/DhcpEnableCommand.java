package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class DhcpEnableCommand extends Cmd {
    public DhcpEnableCommand(String mac, boolean enable) { throw new UnsupportedOperationException("SKELETON"); }
}
