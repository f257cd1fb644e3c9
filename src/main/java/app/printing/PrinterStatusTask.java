package app.printing;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.model.Instruction;
import com.taltatra.voice_order_app.MainActivity;

/**
 * Queries printer status and only logs it; it runs on its own thread so the query's wait never
 * blocks printing.
 */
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
      int i = MainActivity.INITIAL_VALUE;
      // Kinds 0 and 1 are the image print before and after the write, 2 and 3 the test page; any
      // other kind logs as the test-page after state.
      switch (this.kind) {
         case 0:
            Printer printer = this.printer;
            Instruction instr = this.instr;
            StringBuilder sb = new StringBuilder();
            sb.append("[蓝牙打印] 打印前状态(异步): ");
            // Before-write queries wait 1500 ms, and after-write queries wait 2000 ms.
            sb.append(MainActivity.queryStatus(printer, 1500L, instr));
            android.util.Log.i("TaltaTra", sb.toString());
            break;
         case 1:
            Printer printer2 = this.printer;
            Instruction instr2 = this.instr;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("[蓝牙打印] 写后状态(异步): ");
            sb2.append(MainActivity.queryStatus(printer2, 2000L, instr2));
            android.util.Log.i("TaltaTra", sb2.toString());
            break;
         case 2:
            Printer printer3 = this.printer;
            Instruction instr3 = this.instr;
            StringBuilder sb3 = new StringBuilder();
            sb3.append("[蓝牙打印] 测试页打印前状态(异步): ");
            sb3.append(MainActivity.queryStatus(printer3, 1500L, instr3));
            android.util.Log.i("TaltaTra", sb3.toString());
            break;
         default:
            Printer printer4 = this.printer;
            Instruction instr4 = this.instr;
            StringBuilder sb4 = new StringBuilder();
            sb4.append("[蓝牙打印] 测试页写后状态(异步): ");
            sb4.append(MainActivity.queryStatus(printer4, 2000L, instr4));
            android.util.Log.i("TaltaTra", sb4.toString());
            break;
      }
   }
}
