package com.prideza.sdk2.command.custom.bean.xq01;

import com.prideza.sdk2.StatusQueryCommand;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;

/**
 * The reply to XQ01Cmd's status query, which is TSPL's one status byte.
 */
public class PrintState {
    private final PrinterState state;

    public PrintState(byte[] data) {
        this.state = StatusQueryCommand.parseState(data, Instruction.TSC);
    }

    /**
     * The decoded flags, null when there was no reply or it was not one status byte.
     */
    public PrinterState getState() {
        return state;
    }

    /**
     * The status byte, -1 without a valid reply.
     */
    public int getStatus() {
        return state != null ? state.getStatus() : -1;
    }

    @Override
    public String toString() {
        return "PrintState{status=" + getStatus() + "}";
    }
}
