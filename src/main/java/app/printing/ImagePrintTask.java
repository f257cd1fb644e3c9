/*
 * Prints an image file on a Bluetooth printer and answers a Flutter method call with the outcome.
 * It decodes the file and scales it to the paper width, with the height padded to whole 8-dot
 * rows. It then resolves the command set through the activity, which a hint stored in
 * activity.cmdSetResult can override. Modes 0, 1 and 3 go through the SDK's bitmap print with a
 * PrinterConfig, and any other mode builds an Esc command stream. Status queries run on separate
 * threads before and after the write, and success or failure is posted to the UI thread as a
 * PrintResultTask or ErrorReportTask.
 */
package app.printing;


import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.PrinterConfig;
import com.prideza.sdk2.command.Esc;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public final class ImagePrintTask implements Runnable {
   public final String imagePath;
   public final int paperWidth;
   public final int cmdSetHint;
   public final MainActivity activity;
   public final Printer printer;
   public final MethodChannel.Result result;

   public ImagePrintTask(String imagePath, int paperWidth, int cmdSetHint, MainActivity activity, Printer printer, MethodChannel.Result result) {
      this.imagePath = imagePath;
      this.paperWidth = paperWidth;
      this.cmdSetHint = cmdSetHint;
      this.activity = activity;
      this.printer = printer;
      this.result = result;
   }

   @Override
   public final void run() {
      try {
         File file = new File(imagePath);
         if (!file.exists()) {
            throw new IllegalStateException("图片不存在: " + imagePath);
         } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, halving the memory of the decoded
            // bitmap.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            if (bitmap == null) {
               throw new IllegalStateException("图片解码失败");
            } else {
               int paperWidth = Math.max(8, this.paperWidth);
               // Keeps the aspect ratio at the paper width; for example, width 576 and a 1000x1234
               // image give 710.784, which is truncated to 710 and then rounded up to 712.
               double ratio = ((double) paperWidth) * ((double) bitmap.getHeight()) / ((double) bitmap.getWidth());
               int h = Math.max(8, (int) ratio);
               // Round the height up to a multiple of 8 dots.
               int h2 = (h + 7) / 8 * 8;
               Bitmap printBitmap = Bitmap.createScaledBitmap(bitmap, paperWidth, h2, true);
               // The original dimensions are read here, before the source bitmap may be recycled,
               // because they are still needed for the log line.
               int origW = bitmap.getWidth();
               int origH = bitmap.getHeight();
               // createScaledBitmap can return the source itself when no scaling is needed, and
               // recycling it then would destroy the bitmap about to be printed.
               if (printBitmap != bitmap) {
                  bitmap.recycle();
               }

               // Hints outside 0–3 leave cmdSetResult unchanged.
               if (cmdSetHint >= 0 && cmdSetHint < 4) {
                  activity.cmdSetResult.set(cmdSetHint);
               }
               int mode = activity.getCmdSet(printer);
               Instruction instr = MainActivity.toInstruction(mode);
               android.util.Log.i("TaltaTra", "[蓝牙打印] 打印准备: " + imagePath + ", 原图 " + origW + "x" + origH + " -> 位图 " + paperWidth + "x" + h2 + ", 指令集 " + MainActivity.cmdSetName(mode) + " (" + mode + "), isConnected=" + printer.isConnected());
               int size = 0;
               new Thread(new PrinterStatusTask(activity, printer, instr, 0)).start();
               // The first print after connecting sends a block of zero bytes to wake the printer.
               if (activity.ready.compareAndSet(false, true)) {
                  try {
                     // ready is set before this write, so a failed wake-up is only logged and is
                     // not retried on later prints.
                     printer.print(new byte[2048]);
                     android.util.Log.i("TaltaTra", "[蓝牙打印] 首打唤醒已发送 (2048 零字节)");
                  } catch (Exception e) {
                     android.util.Log.w("TaltaTra", "[蓝牙打印] 首打唤醒发送失败: " + e.getMessage());
                  }
               }
               long startTime = System.currentTimeMillis();

               if (mode == 0 || mode == 1 || mode == 3) {
                  // PrinterConfig receives the sizes divided by 8, so 576 x 712 dots becomes 72 x
                  // 89.
                  int widthBlocks = paperWidth / 8;
                  int heightBlocks = h2 / 8;
                  PrinterConfig config = new PrinterConfig();
                  config.setSize(widthBlocks, heightBlocks);
                  config.setDpi(Dpi.DPI_203);
                  config.setInstruction(MainActivity.toInstruction(mode));
                  config.setPaperType(PaperType.PAPER_TYPE_CONTINUOUS);
                  config.setPrintCount(1);
                  config.setSlice(false);
                  byte[] writeData = printer.print(printBitmap, 1, config);
                  size = writeData != null ? writeData.length : 0;
                  android.util.Log.i("TaltaTra", "[蓝牙打印] " + MainActivity.cmdSetName(mode) + " 位图指令已发送: " + size + " 字节");
               } else {
                  Esc esc = new Esc();
                  esc.initPrinter();
                  esc.setPrintableWidth(paperWidth);
                  esc.addBitmap(printBitmap, true);
                  esc.printAndFeedBackLines(2);
                  byte[] bytes = esc.getBytes();
                  printBitmap.recycle();
                  printer.print(bytes);
                  size = bytes.length;
               }

               long elapsed = System.currentTimeMillis() - startTime;
               new Thread(new PrinterStatusTask(activity, printer, instr, 1)).start();
               android.util.Log.i("TaltaTra", "[蓝牙打印] 数据已写: " + size + " 字节, 耗时 " + elapsed + "ms");
               // Flutter's MethodChannel.Result must be answered on the platform main thread,
               // hence runOnUiThread; kind 0 adds cmdSet to the reply.
               activity.runOnUiThread(new PrintResultTask(result, activity, mode, size, elapsed, 0));
               return;
            }
         }
      } catch (Exception e) {
         android.util.Log.e("TaltaTra", "[蓝牙打印] 打印失败: " + e.getMessage());
         activity.runOnUiThread(new ErrorReportTask(result, e, 1));
      }
   }
}
