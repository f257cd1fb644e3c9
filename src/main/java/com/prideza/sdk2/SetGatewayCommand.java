package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class SetGatewayCommand extends Cmd {
    public SetGatewayCommand(String mac, String gateway) { throw new UnsupportedOperationException("SKELETON"); }
}
