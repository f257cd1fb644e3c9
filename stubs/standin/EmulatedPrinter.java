// Stand-in for a printer's firmware, shared by every printer stand-in (Bluetooth, BLE, TCP, USB,
// accessory, serial): it saves every byte it receives and answers what a printer of its one
// command set answers.
package standin;

import com.prideza.sdk2.model.Instruction;

import java.io.File;

public class EmulatedPrinter {
    /** How the printer answers an order-tracking frame. */
    public enum OrderReply { ECHO, OTHER, SILENT }

    public final Instruction cmdSet;
    /** The status byte it reports; 0 is ready. */
    public volatile int status = 0;
    public volatile OrderReply orderReply = OrderReply.ECHO;

    public EmulatedPrinter(Instruction cmdSet, File saveTo) {
        this.cmdSet = cmdSet;
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Saves the bytes and returns the printer's answer to them, or null when it says nothing. */
    public synchronized byte[] receive(byte[] data) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Every byte received so far. */
    public synchronized byte[] received() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
