package app.printing;

import com.taltatra.voice_order_app.MainActivity;

import w3.k_2;

/**
 * Runs on the UI thread and passes an error code with the exception message, which may be null, to
 * result.
 */
public final class ErrorReportTask implements Runnable {
   public final int kind;
   public final k_2 result;
   public final Exception error;

   public ErrorReportTask(k_2 resultCallback, Exception exc, int kind) {
      this.kind = kind;
      this.result = resultCallback;
      this.error = exc;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            int i = MainActivity.INITIAL_VALUE;
            this.result.c("SEARCH_ERROR", this.error.getMessage(), null);
            break;
         case 1:
            int i2 = MainActivity.INITIAL_VALUE;
            this.result.c("PRINT_ERROR", this.error.getMessage(), null);
            break;
         case 2:
            int i3 = MainActivity.INITIAL_VALUE;
            this.result.c("CONNECT_ERROR", this.error.getMessage(), null);
            break;
         // Kind 3, used by the test page, lands here and shares PRINT_ERROR with kind 1.
         default:
            int i4 = MainActivity.INITIAL_VALUE;
            this.result.c("PRINT_ERROR", this.error.getMessage(), null);
            break;
      }
   }
}
