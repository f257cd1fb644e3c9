package app.printing;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.work.impl.WorkDatabase;

import com.google.common.util.concurrent.ListenableFuture;

import dev.fluttercommunity.workmanager.BackgroundWorker;

import org.junit.Test;

import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrinterSearchRunnableTest {
    /** A completer and the future it resolves. */
    private static final class Completion {
        CallbackToFutureAdapter.Completer<Object> completer;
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
        task.run();
        assertFalse(completion.future.isDone());
        worker.resultFuture.set("result");
        task.run();
        assertEquals("result", completion.future.get());
        Completion second = new Completion();
        new PrinterSearchRunnable(future, worker, finished, second.completer, 1).run();
        assertFalse(second.future.isDone());
        BackgroundWorker cancelled = new BackgroundWorker();
        cancelled.resultFuture.cancel(false);
        Completion third = new Completion();
        new PrinterSearchRunnable(future, cancelled, new AtomicBoolean(), third.completer, 1).run();
        assertTrue(third.future.isDone());
        assertNull(third.future.get());
    }

    @Test
    public void task2SchedulesThenHandsOn() {
        List<String> log = new ArrayList<>();
        WorkDatabase db = new WorkDatabase();
        db.enqueue("pending");
        p1.g_2 a = w -> log.add("a " + w), b = w -> log.add("b " + w);
        new PrinterSearchRunnable(asList(a, b), new w1.j_2("work"), new o1.b_2(5), db, 2).run();
        assertEquals(asList("a work", "b work", "a pending", "b pending"), log);
    }
}
