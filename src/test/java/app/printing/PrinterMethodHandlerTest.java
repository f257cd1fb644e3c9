package app.printing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.prideza.sdk2.model.Instruction;
import com.taltatra.voice_order_app.AppTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BluetoothPrinter;

public class PrinterMethodHandlerTest extends AppTestBase {
    private static final String PRINT = "voice_order/print";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String CONNECTED = "ok {success=true, message=连接成功}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BluetoothPrinter printer(Instruction cmdSet) throws Exception {
        return new BluetoothPrinter("BT-Printer", ADDRESS, cmdSet, tmp.newFile());
    }

    @Test
    public void searchConnectAndStatus() throws Exception {
        printer(Instruction.CPCL);
        launch();
        expect("error PERMISSION_DENIED", call(PRINT, "searchBluetoothDevices"));
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        expect("error DEVICE_NOT_FOUND", call(PRINT, "connect", "address", ADDRESS));
        expect("ok {success=false, stateDesc=打印机未连接}", call(PRINT, "queryPrinterStatus"));
        expect("ok [{name=BT-Printer, address=" + ADDRESS + "}]", call(PRINT, "searchBluetoothDevices"));
        expect(CONNECTED, call(PRINT, "connect", "address", ADDRESS));
        expect("ok true", call(PRINT, "isConnected"));
        expect("ok {success=true, stateDesc=status=0x0, 缺纸=false", call(PRINT, "queryPrinterStatus"));
        expect("ok true", call(PRINT, "disconnect"));
        expect("ok false", call(PRINT, "isConnected"));
        expect("error DEVICE_NOT_FOUND", call(PRINT, "connectByAddress", "address", ""));
        expect(CONNECTED, call(PRINT, "connectByAddress", "address", ADDRESS));
    }
}
