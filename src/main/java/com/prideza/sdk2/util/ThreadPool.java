/*
 * Runs SDK work on a shared cached pool of daemon threads named "prideza-sdk", and posts callbacks
 * back to the main thread.
 */
package com.prideza.sdk2.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's worker threads, and the way back to the main thread.
 */
public final class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "prideza-sdk");
        // Daemon threads do not keep the process alive once they are the only threads left.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPool() {
    }

    public static Future<?> submit(Runnable runnable) {
        return EXECUTOR.submit(runnable);
    }

    public static <T> Future<T> submit(Callable<T> callable) {
        return EXECUTOR.submit(callable);
    }

    public static void onMainScheduler(Runnable runnable) {
        // A new Handler on the main looper is made for each call; the runnable runs later, not
        // before this method returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
