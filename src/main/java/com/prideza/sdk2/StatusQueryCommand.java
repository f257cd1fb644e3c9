package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;

public class StatusQueryCommand extends Cmd {
    public StatusQueryCommand(Instruction instruction) { throw new UnsupportedOperationException("SKELETON"); }
    public static PrinterState parseState(byte[] data, Instruction instruction) { throw new UnsupportedOperationException("SKELETON"); }
}
