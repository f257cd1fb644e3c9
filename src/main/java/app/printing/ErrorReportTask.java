/*
 * Reports a failed platform-channel call by passing one of three error codes, chosen by kind, plus
 * the exception's message (which may be null) to the stored MethodChannel.Result; the print tasks
 * post it through runOnUiThread.
 */
package app.printing;


import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReportTask implements Runnable {
   public final int kind;
   public final MethodChannel.Result result;
   public final Exception error;

   public ErrorReportTask(MethodChannel.Result resultCallback, Exception exc, int kind) {
      this.kind = kind;
      this.result = resultCallback;
      this.error = exc;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            this.result.error("SEARCH_ERROR", this.error.getMessage(), null);
            break;
         case 1:
            this.result.error("PRINT_ERROR", this.error.getMessage(), null);
            break;
         case 2:
            this.result.error("CONNECT_ERROR", this.error.getMessage(), null);
            break;
         // Any kind other than 0–2, such as the 3 used by the test-page task, reports PRINT_ERROR.
         default:
            this.result.error("PRINT_ERROR", this.error.getMessage(), null);
            break;
      }
   }
}
