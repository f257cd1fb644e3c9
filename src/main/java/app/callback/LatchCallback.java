package app.callback;

import com.prideza.sdk2.PrinterResponse;
import com.prideza.sdk2.RecognizeCmdSetCallback;
import com.prideza.sdk2.model.PrinterState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Ref;

/**
 * Hands an SDK answer to a waiting thread: kind 6 stores the recognised command set in an
 * AtomicInteger, kind 5 the printer state in a Ref.ObjectRef; both then release the latch.
 */
public final class LatchCallback implements RecognizeCmdSetCallback, PrinterResponse<PrinterState> {
   public final int kind;
   public final Object target;
   public final CountDownLatch latch;

   public LatchCallback(int kind, Object target, CountDownLatch latch) {
      this.kind = kind;
      this.target = target;
      this.latch = latch;
   }

   @Override
   public final void recognize(int cmdSet) {
      ((AtomicInteger) this.target).set(cmdSet);
      this.latch.countDown();
   }

   @Override
   public final void onPrinterResponse(PrinterState state) {
      ((Ref.ObjectRef) this.target).element = state;
      this.latch.countDown();
   }
}
