package app.printing;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import androidx.work.impl.WorkDatabase;

import dev.fluttercommunity.workmanager.BackgroundWorker;

import org.junit.Test;

import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrinterSearchRunnableTest {
    @Test
    public void task1CompletesOnceWithTheWorkersResult() {
        o.l future = new o.l();
        BackgroundWorker worker = new BackgroundWorker();
        AtomicBoolean finished = new AtomicBoolean();
        o.i_2 completer = new o.i_2(new o.l());
        Runnable task = new PrinterSearchRunnable(future, worker, finished, completer, 1);
        task.run();
        future.b.set("own");
        task.run();
        assertFalse(completer.c.b.isDone());
        worker.j.b.set("result");
        task.run();
        assertEquals("result", completer.c.b.get());
        o.i_2 second = new o.i_2(new o.l());
        new PrinterSearchRunnable(future, worker, finished, second, 1).run();
        assertFalse(second.c.b.isDone());
        BackgroundWorker cancelled = new BackgroundWorker();
        cancelled.j.b.cancel();
        o.i_2 third = new o.i_2(new o.l());
        new PrinterSearchRunnable(future, cancelled, new AtomicBoolean(), third, 1).run();
        assertTrue(third.c.b.isDone());
        assertNull(third.c.b.get());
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
