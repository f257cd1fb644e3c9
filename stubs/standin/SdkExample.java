// The SDK's start example (stands in for an app using the printer SDK): inside Robolectric it starts
// a TSC printer stand-in on 127.0.0.1, connects to it over Wi-Fi, prints a TSPL label and a bitmap,
// queries the status, disconnects, and prints what happens. Run: mvn -q compile exec:exec -Dmain=standin.SdkExample
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.prideza.sdk2.ConnectionListener;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.PrinterConfig;
import com.prideza.sdk2.PrinterContentProvider;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.WifiPrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SdkExample {
    private SdkExample() {
    }

    public static void main(String[] args) {
        RobolectricMain.run(Body.class, args);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Body {
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Test
        public void run() throws Exception {
            File saved = File.createTempFile("sdk-example-printer", ".bin");
            try (TcpPrinter tcp = new TcpPrinter(new EmulatedPrinter(Instruction.TSC, saved), 0)) {
                System.out.println("TSC printer stand-in on 127.0.0.1:" + tcp.port() + ", saving to " + saved);
                Robolectric.setupContentProvider(PrinterContentProvider.class);
                Printer.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void onPrinterConnected(Printer printer) {
                        events.add(printer);
                    }

                    @Override
                    public void onPrinterConnectFail(Printer printer) {
                        events.add("connect failed");
                    }

                    @Override
                    public void onPrinterDisconnect(Printer printer) {
                        events.add("disconnected");
                    }
                });
                Printer.connect(new WifiPrinterDevice("127.0.0.1", tcp.port()));
                Object event = next();
                if (!(event instanceof Printer)) {
                    throw new IllegalStateException(String.valueOf(event));
                }
                Printer printer = (Printer) event;
                System.out.println("connected to " + printer.getPrinterDevice().getPrinterName()
                        + " over " + printer.getConnectType());

                Tspl label = new Tspl(40, 30, 2);
                label.addCls();
                label.addText(20, 20, Tspl.FONT_3, Tspl.ROTATION_0, 1, 1, "Hello label");
                label.addPrint(1);
                printer.print(label.getBytes());
                System.out.println("printed a TSPL label: " + label.getBytes().length + " bytes");

                Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                Paint paint = new Paint();
                paint.setTextSize(40);
                canvas.drawText("Bitmap", 10, 60, paint);
                canvas.drawRect(0, 80, 200, 100, paint);
                PrinterConfig config = new PrinterConfig();
                config.setSize(40, 30);
                config.setInstruction(Instruction.TSC);
                byte[] sent = printer.print(bitmap, 1, config);
                System.out.println("printed a bitmap: print(bitmap) returned " + (sent == null ? "null" : sent.length + " bytes"));

                printer.getPrinterStatus(Instruction.TSC, state -> events.add(state == null ? "no status" : state));
                event = next();
                System.out.println("status: " + (event instanceof PrinterState
                        ? "code " + ((PrinterState) event).getStatus() : event));

                printer.disconnect();
                System.out.println("disconnect: " + next());
                Printer.removeAllConnectionListener();
                System.out.println("the printer received " + tcp.printer.received().length + " bytes");
            }
        }

        /** The next event; the main looper is idled meanwhile, since listeners run on it. */
        private Object next() throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object event = events.poll(20, TimeUnit.MILLISECONDS);
                if (event != null) {
                    return event;
                }
            }
            throw new IllegalStateException("no answer within 10 s");
        }
    }
}
