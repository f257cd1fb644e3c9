// Stand-in for a printer's firmware, shared by every printer stand-in (Bluetooth, BLE, TCP, USB,
// accessory, serial): it saves every byte it receives and answers what a printer of its one
// command set answers.
package standin;

import com.prideza.sdk2.model.Instruction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Answers, found anywhere in the byte stream (also split over several receive() calls):
 * its own set's status query (TSC ESC ! ?, CPCL ESC h, ESC DLE EOT 2, ZPL ~HS) with {@link #status},
 * its own set's model query (TSC ~!T, CPCL getvar device.product_name, ESC GS I 67, ZPL ~HI) with
 * {@link #MODEL} and the set's name, and the end frame of an order-tracked job
 * (GS 0B 01 o1 o2 o3 o4 02) as {@link #orderReply} says.
 * {@link #status} uses the TSPL status layout (0x01 cover open, 0x02 jam, 0x04 out of paper,
 * 0x08 out of ribbon, 0x10 paused, 0x20 printing, 0x80 other error) and is reported in each set's
 * own reply form.
 */
public class EmulatedPrinter {
    /** How the printer answers an order-tracking frame. */
    public enum OrderReply { ECHO, OTHER, SILENT }

    /** The model string, followed by a space and the command set. */
    public static final String MODEL = "EMU-PRINTER";

    private static final byte[] TSC_STATUS = {0x1B, 0x21, 0x3F};
    private static final byte[] CPCL_STATUS = {0x1B, 0x68};
    private static final byte[] ESC_STATUS = {0x10, 0x04, 0x02};
    private static final byte[] ZPL_STATUS = ascii("~HS");
    private static final byte[] TSC_MODEL = ascii("~!T");
    private static final byte[] CPCL_MODEL = ascii("getvar \"device.product_name\"");
    private static final byte[] ESC_MODEL = {0x1D, 0x49, 0x43};
    private static final byte[] ZPL_MODEL = ascii("~HI");
    private static final int ORDER_FRAME = 8;
    /** Bytes kept from earlier calls so that a query split across calls is still found. */
    private static final int TAIL = 40;

    public final Instruction cmdSet;
    /** The status byte it reports; 0 is ready. */
    public volatile int status = 0;
    public volatile OrderReply orderReply = OrderReply.ECHO;

    private final File saveTo;
    private final ByteArrayOutputStream all = new ByteArrayOutputStream();
    private byte[] tail = new byte[0];
    private final byte[] statusQuery;
    private final byte[] modelQuery;

    public EmulatedPrinter(Instruction cmdSet, File saveTo) {
        this.cmdSet = cmdSet;
        this.saveTo = saveTo;
        switch (cmdSet) {
            case TSC:
                statusQuery = TSC_STATUS;
                modelQuery = TSC_MODEL;
                break;
            case CPCL:
                statusQuery = CPCL_STATUS;
                modelQuery = CPCL_MODEL;
                break;
            case ESC:
                statusQuery = ESC_STATUS;
                modelQuery = ESC_MODEL;
                break;
            case ZPL:
                statusQuery = ZPL_STATUS;
                modelQuery = ZPL_MODEL;
                break;
            default:
                statusQuery = null;
                modelQuery = null;
                break;
        }
        if (saveTo != null && saveTo.exists() && !saveTo.delete()) {
            throw new IllegalStateException("cannot reset " + saveTo);
        }
    }

    /** Saves the bytes and returns the printer's answer to them, or null when it says nothing. */
    public synchronized byte[] receive(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        all.write(data, 0, data.length);
        if (saveTo != null) {
            try (FileOutputStream out = new FileOutputStream(saveTo, true)) {
                out.write(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        byte[] buf = new byte[tail.length + data.length];
        System.arraycopy(tail, 0, buf, 0, tail.length);
        System.arraycopy(data, 0, buf, tail.length, data.length);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Only matches that end in the new bytes count; the others were answered before.
        for (int end = tail.length + 1; end <= buf.length; end++) {
            if (endsWith(buf, end, statusQuery)) {
                answer.writeBytes(statusReply());
            } else if (endsWith(buf, end, modelQuery)) {
                answer.writeBytes(ascii(MODEL + " " + cmdSet));
            } else if (end >= ORDER_FRAME && isOrderEnd(buf, end - ORDER_FRAME)) {
                answer.writeBytes(orderReply(buf, end - ORDER_FRAME));
            }
        }
        tail = Arrays.copyOfRange(buf, Math.max(0, buf.length - TAIL), buf.length);
        return answer.size() > 0 ? answer.toByteArray() : null;
    }

    /** Every byte received so far. */
    public synchronized byte[] received() {
        return all.toByteArray();
    }

    private byte[] statusReply() {
        int s = status & 0xFF;
        switch (cmdSet) {
            case CPCL:
                return new byte[]{(byte) (bit(s, 0x20, 0x01) | bit(s, 0x04, 0x02) | bit(s, 0x01, 0x04) | bit(s, 0x8A, 0x08))};
            case ESC:
                return new byte[]{(byte) (0x12 | bit(s, 0x01, 0x04) | bit(s, 0x04, 0x20) | bit(s, 0x8A, 0x40))};
            case ZPL:
                return ascii("\u0002030," + bit(s, 0x04, 1) + "," + bit(s, 0x10, 1) + ",0600," + bit(s, 0x20, 1)
                        + ",0,0,0,000,0," + bit(s, 0x82, 1) + ",0\u0003\r\n"
                        + "\u0002000,0," + bit(s, 0x01, 1) + "," + bit(s, 0x08, 1) + ",0,2,4,0,00000000,1,000\u0003\r\n"
                        + "\u00021234,0\u0003\r\n");
            default:
                return new byte[]{(byte) s};
        }
    }

    private static int bit(int s, int mask, int value) {
        return (s & mask) != 0 ? value : 0;
    }

    private static boolean isOrderEnd(byte[] b, int at) {
        if (b[at] != 0x1D || b[at + 1] != 0x0B || b[at + 2] != 0x01 || b[at + 7] != 0x02) {
            return false;
        }
        for (int i = 3; i < 7; i++) {
            if ((b[at + i] & 0xE0) != 0) {
                return false;
            }
        }
        return true;
    }

    private byte[] orderReply(byte[] b, int at) {
        int order = (b[at + 3] & 0x1F) | (b[at + 4] & 0x1F) << 5 | (b[at + 5] & 0x1F) << 10 | (b[at + 6] & 0x1F) << 15;
        switch (orderReply) {
            case ECHO:
                break;
            case OTHER:
                order = (order + 1) & 0xFFFFF;
                break;
            default:
                return new byte[0];
        }
        return new byte[]{0x1D, 0x0B, 0x03, (byte) (order & 0x1F), (byte) ((order >> 5) & 0x1F),
                (byte) ((order >> 10) & 0x1F), (byte) ((order >> 15) & 0x1F), (byte) status};
    }

    private static boolean endsWith(byte[] b, int end, byte[] p) {
        if (p == null || end < p.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (b[end - p.length + i] != p[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
