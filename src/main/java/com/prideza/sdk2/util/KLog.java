/*
 * Logs every message to logcat and, once enabled with a file, appends a timestamped line to that
 * file as well. init sets the shared switch and file, both volatile so calls on any thread see the
 * latest values. Each file write opens the file in append mode under a class lock, so lines from
 * several threads do not interleave.
 */
package com.prideza.sdk2.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: every line goes to logcat, and once enabled with a file also to that file.
 */
public final class KLog {
    private static final String TAG = "PrinterSDK";
    private static volatile boolean enabled = false;
    private static volatile File logFile;

    private KLog() {
    }

    public static void init(boolean enable, File file) {
        enabled = enable;
        logFile = file;
        // Creates missing parent folders up front so the first append can open the file; this
        // happens only when file logging is switched on.
        if (enable && file != null && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, TAG, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, TAG, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        log(Log.ERROR, tag, trace.toString());
    }

    private static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        // Reads the volatile file once, so a concurrent init cannot change it between the check
        // and the write.
        File file = logFile;
        if (!enabled || file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (KLog.class) {
            try (FileWriter writer = new FileWriter(file, true)) {
                // The level letter comes from the priority's offset from VERBOSE: DEBUG is offset
                // 1 and gives D, while ERROR is offset 4 and gives E.
                writer.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
            } catch (IOException ignored) {
                // A log that cannot be written must not break printing.
            }
        }
    }
}
