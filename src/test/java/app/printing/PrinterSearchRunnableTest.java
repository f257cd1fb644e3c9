/*
 * Exercises two forms of PrinterSearchRunnable. Built with 1, it completes its completer with the
 * worker's result at most once, guarded by the shared AtomicBoolean, and completes with null when
 * that result is cancelled. Built with 2, it has each given scheduler cancel a work id and then
 * schedule the database's pending work.
 */
package app.printing;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import com.google.common.util.concurrent.ListenableFuture;

import dev.fluttercommunity.workmanager.BackgroundWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PrinterSearchRunnableTest {
    /** A completer and the future it resolves. */
    private static final class Completion {
        CallbackToFutureAdapter.Completer<Object> completer;
        /**
         * getFuture runs this lambda at once, so completer is already set when the constructor
         * returns; the string only labels the future.
         */
        final ListenableFuture<Object> future = CallbackToFutureAdapter.getFuture(c -> {
            completer = c;
            return "completion";
        });
    }

    @Test
    public void task1CompletesOnceWithTheWorkersResult() throws Exception {
        ResolvableFuture<Object> future = ResolvableFuture.create();
        BackgroundWorker worker = new BackgroundWorker();
        AtomicBoolean finished = new AtomicBoolean();
        Completion completion = new Completion();
        Runnable task = new PrinterSearchRunnable(future, worker, finished, completion.completer, 1);
        task.run();
        future.set("own");
        // The task's own future is set but the worker's result is still pending, so this run must
        // not complete anything.
        task.run();
        assertFalse(completion.future.isDone());
        worker.resultFuture.set("result");
        // The completion gets the worker's result, not the value set on the task's own future.
        task.run();
        assertEquals("result", completion.future.get());
        Completion second = new Completion();
        // The first completion set finished, so a new task that shares the flag leaves its
        // completer untouched.
        new PrinterSearchRunnable(future, worker, finished, second.completer, 1).run();
        assertFalse(second.future.isDone());
        BackgroundWorker cancelled = new BackgroundWorker();
        cancelled.resultFuture.cancel(false);
        Completion third = new Completion();
        // A cancelled worker result, with a fresh flag, completes with null.
        new PrinterSearchRunnable(future, cancelled, new AtomicBoolean(), third.completer, 1).run();
        assertTrue(third.future.isDone());
        assertNull(third.future.get());
    }

    /** A scheduler with limited slots that logs what it is told. */
    private static Scheduler logging(String name, List<String> log) {
        return new Scheduler() {
            @Override
            public void schedule(WorkSpec... workSpecs) {
                for (WorkSpec workSpec : workSpecs) log.add(name + " schedules " + workSpec.id);
            }

            @Override
            public void cancel(String workSpecId) {
                log.add(name + " cancels " + workSpecId);
            }

            @Override
            public boolean hasLimitedSchedulingSlots() {
                return true;
            }
        };
    }

    @Test
    public void task2CancelsThenSchedulesTheDatabasesWork() {
        List<String> log = new ArrayList<>();
        // An in-memory test database whose queries run on the calling thread, so the task's reads
        // happen at once.
        WorkDatabase db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, true);
        db.workSpecDao().insertWorkSpec(new WorkSpec("pending", "Worker"));
        // The id work has no spec in the database, yet each scheduler is still told to cancel it,
        // in list order, before the pending spec is handed to each.
        new PrinterSearchRunnable(asList(logging("a", log), logging("b", log)), new WorkGenerationalId("work", 0),
                new Configuration.Builder().build(), db, 2).run();
        assertEquals(asList("a cancels work", "b cancels work", "a schedules pending", "b schedules pending"), log);
    }
}
