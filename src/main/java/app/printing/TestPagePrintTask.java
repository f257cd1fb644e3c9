/*
 * Prints a fixed test page to check a Bluetooth printer link and reports the outcome to a Flutter
 * call. It applies an optional command-set hint and resolves the mode through the activity. It
 * then sends the one-time wake-up block, shared with image printing through activity.ready. Modes
 * 0, 1 and 3 draw three lines of text into a 200-dot bitmap for SDK bitmap printing, while other
 * modes build Esc text plus a QR code. Status is logged on side threads before and after the
 * write, and the reply goes to the UI thread.
 */
package app.printing;


import android.graphics.Bitmap;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.PrinterConfig;
import com.prideza.sdk2.command.Esc;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

public final class TestPagePrintTask implements Runnable {
   public final MainActivity activity;
   public final Printer printer;
   public final int cmdSetHint;
   public final int paperWidth;
   public final MethodChannel.Result result;

   public TestPagePrintTask(int cmdSetHint, MainActivity activity, Printer printer, int paperWidth, MethodChannel.Result resultCallback) {
      this.cmdSetHint = cmdSetHint;
      this.activity = activity;
      this.printer = printer;
      this.paperWidth = paperWidth;
      this.result = resultCallback;
   }

   @Override
   public final void run() {
      try {
         // Hints outside 0–3 leave cmdSetResult unchanged, so getCmdSet sees the previously
         // stored value.
         if (cmdSetHint >= 0 && cmdSetHint < 4) {
            activity.cmdSetResult.set(cmdSetHint);
         }
         int mode = activity.getCmdSet(printer);
         Instruction instr = MainActivity.toInstruction(mode);
         // Kind 2 logs the status before printing with the shorter timeout; kind 3, started at the
         // end, logs the status after the write.
         new Thread(new PrinterStatusTask(activity, printer, instr, 2)).start();
         // The first print after connecting sends a block of zero bytes to wake the printer.
         if (activity.ready.compareAndSet(false, true)) {
            try {
               printer.print(new byte[2048]);
               android.util.Log.i("TaltaTra", "[蓝牙打印] 首打唤醒已发送 (2048 零字节)");
            } catch (Exception e) {
               android.util.Log.w("TaltaTra", "[蓝牙打印] 首打唤醒发送失败: " + e.getMessage());
            }
         }
         long startTime = System.currentTimeMillis();
         // Widths below 8 are raised to 8 so the bitmap and the config size divided by 8 stay
         // non-zero; 384 gives a 384x200 bitmap and a 48x25 config.
         int paperWidthDots = Math.max(8, this.paperWidth);

         int size;
         if (mode == 0 || mode == 1 || mode == 3) {
            int heightDots = 200;
            Bitmap testBitmap = Bitmap.createBitmap(paperWidthDots, heightDots, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(testBitmap);
            canvas.drawColor(android.graphics.Color.WHITE);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(26.0f);
            paint.setAntiAlias(true);
            // Baselines at 50, 100 and 150 keep all three 26-pixel lines inside the 200-dot
            // height.
            canvas.drawText("语音掌柜 打印测试", 16.0f, 50.0f, paint);
            canvas.drawText("蓝牙打印机连接成功!", 16.0f, 100.0f, paint);
            canvas.drawText("指令集: " + MainActivity.cmdSetName(mode), 16.0f, 150.0f, paint);
            PrinterConfig config = new PrinterConfig();
            config.setSize(paperWidthDots / 8, heightDots / 8);
            config.setDpi(Dpi.DPI_203);
            config.setInstruction(MainActivity.toInstruction(mode));
            config.setPaperType(PaperType.PAPER_TYPE_CONTINUOUS);
            config.setPrintCount(1);
            config.setSlice(false);
            byte[] writeData = printer.print(testBitmap, 1, config);
            size = writeData != null ? writeData.length : 0;
         } else {
            // This path prints text and a QR code directly instead of a bitmap, so its page looks
            // different from the bitmap page.
            Esc esc = new Esc();
            esc.initPrinter();
            esc.setPrintableWidth(paperWidthDots);
            esc.setTextFont(100);
            esc.setTextMultiply(2, 2);
            esc.addText("语音掌柜 打印测试\n");
            esc.setTextMultiply(1, 1);
            esc.addText("蓝牙打印机连接成功!\n");
            esc.setQrcodeModuleSize(4);
            esc.addQrcode("voice-order-test");
            esc.printAndFeedBackLines(2);
            byte[] bytes = esc.getBytes();
            printer.print(bytes);
            size = bytes.length;
         }
         long elapsed = System.currentTimeMillis() - startTime;
         new Thread(new PrinterStatusTask(activity, printer, instr, 3)).start();
         android.util.Log.i("TaltaTra", "[蓝牙打印] 测试页已写: " + size + " 字节, 耗时 " + elapsed + "ms");
         // Kind 1 selects the test-page success message, whose map has no cmdSet entry.
         activity.runOnUiThread(new PrintResultTask(result, activity, mode, size, elapsed, 1));
      } catch (Exception e) {
         android.util.Log.e("TaltaTra", "[蓝牙打印] 测试页打印失败: " + e.getMessage());
         // Kind 3 falls to ErrorReportTask's default, so failures here report PRINT_ERROR.
         activity.runOnUiThread(new ErrorReportTask(result, e, 3));
      }
   }
}
