/*
 * Builds the bytes that ask a printer for its model name in one command set: the constructor
 * appends that set's query to the Cmd buffer and nothing else.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.model.Instruction;

import java.nio.charset.StandardCharsets;

/**
 * The model (printer name) query of one command set; UNKNOWN sends nothing.
 */
public class ModelQueryCommand extends Cmd {

    public ModelQueryCommand(Instruction instruction) {
        // A null set adds no bytes, the same as UNKNOWN.
        if (instruction == null) {
            return;
        }
        switch (instruction) {
            case TSC: {
                // TSC copies the query out of a fresh Tspl builder instead of writing the text
                // here.
                Tspl tspl = new Tspl();
                tspl.addQueryPrinterModel();
                addData(tspl.getBytes());
            }
            break;
            case ESC:
                // GS I 67: printer name
                addData(new byte[]{0x1D, 0x49, 0x43});
                break;
            case CPCL:
                addData("! U1 getvar \"device.product_name\"\r\n".getBytes(StandardCharsets.US_ASCII));
                break;
            case ZPL:
                addData("~HI".getBytes(StandardCharsets.US_ASCII));
                break;
            default:
                break;
        }
    }
}
