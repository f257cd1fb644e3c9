package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class RebootCommand extends Cmd {
    public RebootCommand(String mac) { throw new UnsupportedOperationException("SKELETON"); }
}
