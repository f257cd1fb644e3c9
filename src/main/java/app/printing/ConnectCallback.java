package app.printing;

import com.prideza.sdk2.ConnectionListener;
import com.prideza.sdk2.Printer;
import com.taltatra.voice_order_app.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to one connect attempt: a connected printer becomes the activity's printer, a failure
 * leaves its reason in lastErr; either way the waiting ConnectPrinterTask is released.
 */
public final class ConnectCallback implements ConnectionListener {
   public final MainActivity activity;
   public final AtomicBoolean connected;
   public final CountDownLatch latch;
   public final StringBuilder lastErr;

   public ConnectCallback(MainActivity activity, AtomicBoolean connected, CountDownLatch latch, StringBuilder lastErr) {
      this.activity = activity;
      this.connected = connected;
      this.latch = latch;
      this.lastErr = lastErr;
   }

   @Override
   public final void onPrinterConnected(Printer printer) {
      this.activity.printer = printer;
      this.connected.set(true);
      this.latch.countDown();
   }

   @Override
   public final void onPrinterConnectFail(Printer printer) {
      this.lastErr.append("连接失败: ").append(printer.getPrinterDevice() != null ? printer.getPrinterDevice().getPrinterName() : "?");
      this.latch.countDown();
   }

   @Override
   public final void onPrinterDisconnect(Printer printer) {
   }
}
