// Stand-in for AndroidX's obfuscated SafeFuture of CallbackToFutureAdapter: b is the future that
// the completer resolves.
package o;

import java.util.concurrent.CountDownLatch;

public final class l {
    public final Delegate b = new Delegate();

    public boolean isCancelled() {
        return b.cancelled;
    }

    public Object get() throws Exception {
        return b.get();
    }

    public static final class Delegate {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Object value;
        private volatile boolean cancelled;

        public boolean set(Object result) {
            if (done.getCount() == 0) {
                return false;
            }
            value = result;
            done.countDown();
            return true;
        }

        public boolean cancel() {
            if (done.getCount() == 0) {
                return false;
            }
            cancelled = true;
            done.countDown();
            return true;
        }

        public boolean isDone() {
            return done.getCount() == 0;
        }

        // Waits for the result; a cancelled future has none.
        public Object get() {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (cancelled) {
                throw new java.util.concurrent.CancellationException();
            }
            return value;
        }
    }
}
