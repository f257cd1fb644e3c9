package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.model.Instruction;

import java.nio.charset.StandardCharsets;

/**
 * Prints the printer's self-test (configuration) page in one command set; UNKNOWN sends nothing.
 */
public class SelfTestCommand extends Cmd {

    public SelfTestCommand(Instruction instruction) {
        if (instruction == null) {
            return;
        }
        switch (instruction) {
            case TSC: {
                Tspl tspl = new Tspl();
                tspl.addSelfTest();
                addData(tspl.getBytes());
            }
            break;
            case ESC:
                // GS ( A: test print, paper roll, printer status page
                addData(new byte[]{0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02});
                break;
            case CPCL:
                addData("! U1 do \"device.printconfig\" \"\"\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
            case ZPL:
                // ~WC: configuration label
                addData("~WC".getBytes(StandardCharsets.US_ASCII));
                break;
            default:
                break;
        }
    }
}
