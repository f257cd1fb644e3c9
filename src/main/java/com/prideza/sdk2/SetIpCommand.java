package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class SetIpCommand extends Cmd {
    public SetIpCommand(String mac, String ip) { throw new UnsupportedOperationException("SKELETON"); }
}
