/*
 * Drives the voice_order/print channel of the launched app against a BluetoothPrinter and checks
 * each reply string. The first test walks through permissions, search, connect, status and
 * disconnect. The second prints a small PNG and a test page with each of the four command sets,
 * and looks for the expected bitmap or page bytes in what the printer received.
 */
package app.printing;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.ZplCompressUtil;
import com.taltatra.voice_order_app.AppTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import standin.BluetoothPrinter;

public class PrinterMethodHandlerTest extends AppTestBase {
    private static final String PRINT = "voice_order/print";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Reply to every successful connect and connectByAddress in these tests.
     */
    private static final String CONNECTED = "ok {success=true, message=连接成功}";
    private static final Charset GB = Charset.forName("GB18030");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call registers a fresh BluetoothPrinter named BT-Printer at ADDRESS, answering in the
     * given command set and backed by a new temporary file.
     */
    private BluetoothPrinter printer(Instruction cmdSet) throws Exception {
        return new BluetoothPrinter("BT-Printer", ADDRESS, cmdSet, tmp.newFile());
    }

    @Test
    public void searchConnectAndStatus() throws Exception {
        printer(Instruction.CPCL);
        launch();
        // Without the Bluetooth scan and connect permissions, the search is refused outright.
        expect("error PERMISSION_DENIED", call(PRINT, "searchBluetoothDevices"));
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The printer already exists, but connect reports DEVICE_NOT_FOUND while no search has
        // listed it; once searchBluetoothDevices has run, the same call succeeds.
        expect("error DEVICE_NOT_FOUND", call(PRINT, "connect", "address", ADDRESS));
        expect("ok {success=false, stateDesc=打印机未连接}", call(PRINT, "queryPrinterStatus"));
        expect("ok [{name=BT-Printer, address=" + ADDRESS + "}]", call(PRINT, "searchBluetoothDevices"));
        expect(CONNECTED, call(PRINT, "connect", "address", ADDRESS));
        expect("ok true", call(PRINT, "isConnected"));
        expect("ok {success=true, stateDesc=status=0x0, 缺纸=false", call(PRINT, "queryPrinterStatus"));
        expect("ok true", call(PRINT, "disconnect"));
        expect("ok false", call(PRINT, "isConnected"));
        // An empty address is reported as DEVICE_NOT_FOUND, the same answer as an unknown device.
        expect("error DEVICE_NOT_FOUND", call(PRINT, "connectByAddress", "address", ""));
        expect(CONNECTED, call(PRINT, "connectByAddress", "address", ADDRESS));
    }

    @Test
    public void printPngAndTestPage() throws Exception {
        launch();
        // 32x16, left half black: scaled to 16 dots, each of its 8 rows is 8 black and 8 white dots
        int[] pixels = new int[32 * 16];
        for (int i = 0; i < pixels.length; i++) {
            // Columns 0 to 15 of each 32-pixel row are black, and 16 to 31 are white.
            pixels[i] = i % 32 < 16 ? Color.BLACK : Color.WHITE;
        }
        File png = tmp.newFile("a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(pixels, 32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Printing before any connect is refused with NOT_CONNECTED.
        expect("error NOT_CONNECTED", call(PRINT, "printPng", "path", png.getPath()));
        expect("error NOT_CONNECTED", call(PRINT, "printTest"));
        // one bit a dot, black as 1 (TSC: white as 1)
        byte[] dots = new byte[16];
        byte[] white = new byte[16];
        for (int i = 0; i < 16; i++) {
            // A 16-dot row is two bytes: the 8 black dots as 0xFF and the 8 white ones as 0, so 8
            // rows give 16 bytes alternating 0xFF and 0.
            dots[i] = (byte) (i % 2 == 0 ? 0xFF : 0);
            white[i] = (byte) ~dots[i];
        }
        String black = new String(dots, ISO_8859_1);
        // Expected image commands, in the order of sets: TSC and CPCL name the 2-byte row width
        // and the 8 rows as text, and ZPL gives 16 bytes in all with 2 a row, its dots compressed
        // by z64.
        String[] bitmapCommands = {
            "BITMAP 0,0,2,8,0," + new String(white, ISO_8859_1),
            "CG 2 8 0 0 " + black,
            "\u001Dv0\0\2\0\b\0" + black,
            "^GFA,16,16,2," + ZplCompressUtil.z64(dots)};
        Instruction[] sets = {Instruction.TSC, Instruction.CPCL, Instruction.ESC, Instruction.ZPL};
        for (int i = 0; i < 4; i++) {
            BluetoothPrinter bt = printer(sets[i]);
            expect(CONNECTED, call(PRINT, "connectByAddress", "address", ADDRESS));
            // TSC and ZPL as hinted, CPCL and ESC as recognised
            int hint = i % 3 == 0 ? i : -1;
            expect("ok {success=true, message=打印完成 (指令集 " + sets[i] + ")",
                    call(PRINT, "printPng", "path", png.getPath(), "widthDots", 16, "cmdSetHint", hint));
            // Only containment is checked, so other bytes around the image do not fail the test.
            assertTrue(sets[i].name(), new String(bt.printer.received(), ISO_8859_1).contains(bitmapCommands[i]));
            expect("ok {success=true, message=测试页打印完成 (指令集 " + sets[i] + ")",
                    call(PRINT, "printTest", "widthDots", 384, "cmdSetHint", hint));
            if (sets[i] == Instruction.ESC) { // ESC gets text and a QR code instead of a bitmap
                // The expected ESC page is written out as hex, with both text lines in GB18030 and
                // the QR payload in the platform charset, then turned back into bytes to search
                // for.
                String page = "1B 40 1D 57 80 01 1B 4D 64 1D 21 11 " + HexUtil.hex("语音掌柜 打印测试\n".getBytes(GB))
                        + " 1D 21 00 " + HexUtil.hex("蓝牙打印机连接成功!\n".getBytes(GB))
                        + " 1D 28 6B 03 00 31 43 04 1D 28 6B 13 00 31 50 30 " + HexUtil.hex("voice-order-test".getBytes())
                        + " 1D 28 6B 03 00 31 51 30 1B 64 02";
                assertTrue(new String(bt.printer.received(), ISO_8859_1).contains(new String(HexUtil.bytes(page), ISO_8859_1)));
            }
            // Disconnecting lets the next set's printer, at the same address, be connected afresh.
            expect("ok true", call(PRINT, "disconnect"));
        }
        expect(CONNECTED, call(PRINT, "connectByAddress", "address", ADDRESS));
        // While connected, a PNG path that does not exist fails with PRINT_ERROR.
        expect("error PRINT_ERROR", call(PRINT, "printPng", "path", png.getPath() + ".missing"));
    }
}
