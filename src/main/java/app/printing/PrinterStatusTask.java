/*
 * Queries printer status through MainActivity.queryStatus and only logs the result; the print
 * tasks start it on its own thread so the query runs alongside the write.
 */
package app.printing;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.model.Instruction;
import com.taltatra.voice_order_app.MainActivity;

public final class PrinterStatusTask implements Runnable {
   public final MainActivity activity;
   public final Printer printer;
   public final Instruction instr;
   public final int kind;

   public PrinterStatusTask(MainActivity activity, Printer printer, Instruction instruction, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.printer = printer;
      this.instr = instruction;
   }

   @Override
   public final void run() {
      // Kinds 0 and 2 run before an image or test-page print and pass 1500 ms. Kind 1 and the
      // default, which the test page reaches with 3, run after the write and pass 2000 ms.
      switch (this.kind) {
         case 0:
            android.util.Log.i("TaltaTra", "[蓝牙打印] 打印前状态(异步): " + MainActivity.queryStatus(printer, 1500L, instr));
            break;
         case 1:
            android.util.Log.i("TaltaTra", "[蓝牙打印] 写后状态(异步): " + MainActivity.queryStatus(printer, 2000L, instr));
            break;
         case 2:
            android.util.Log.i("TaltaTra", "[蓝牙打印] 测试页打印前状态(异步): " + MainActivity.queryStatus(printer, 1500L, instr));
            break;
         default:
            android.util.Log.i("TaltaTra", "[蓝牙打印] 测试页写后状态(异步): " + MainActivity.queryStatus(printer, 2000L, instr));
            break;
      }
   }
}
