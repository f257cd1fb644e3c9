package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;

public class SelfTestCommand extends Cmd {
    public SelfTestCommand(Instruction instruction) { throw new UnsupportedOperationException("SKELETON"); }
}
