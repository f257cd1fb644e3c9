/*
 * Builds the success reply for a print call and hands it to the Flutter result as a map with
 * success, message, bytesCount and elapsedMs. Kind 0 is the image print and also carries cmdSet;
 * any other kind is the test page, whose map omits cmdSet.
 */
package app.printing;


import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PrintResultTask implements Runnable {
   public final MethodChannel.Result result;
   public final MainActivity activity;
   public final int cmdSet;
   public final int bytesCount;
   public final long elapsedMs;
   public final int kind;

   public PrintResultTask(MethodChannel.Result resultCallback, MainActivity activity, int cmdSet, int bytesCount, long elapsedMs, int kind) {
      this.kind = kind;
      this.result = resultCallback;
      this.activity = activity;
      this.cmdSet = cmdSet;
      this.bytesCount = bytesCount;
      this.elapsedMs = elapsedMs;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            // The message embeds the command-set name from MainActivity.cmdSetName, while the
            // cmdSet entry returns the raw mode number to the caller.
            this.result.success(MapsKt.mapOf(new Pair("success", true), new Pair("message", "打印完成 (指令集 " + MainActivity.cmdSetName(this.cmdSet) + ")"), new Pair("bytesCount", this.bytesCount), new Pair("elapsedMs", this.elapsedMs), new Pair("cmdSet", this.cmdSet)));
            break;
         default:
            this.result.success(MapsKt.mapOf(new Pair("success", true), new Pair("message", "测试页打印完成 (指令集 " + MainActivity.cmdSetName(this.cmdSet) + ")"), new Pair("bytesCount", this.bytesCount), new Pair("elapsedMs", this.elapsedMs)));
            break;
      }
   }
}
