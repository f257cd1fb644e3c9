/*
 * Flutter host activity that bridges Dart channels to device features and a Bluetooth label
 * printer SDK. onCreate turns on SDK logging to a file and starts VersionCheckTask on its own
 * thread. configureFlutterEngine routes five method channels to PrinterMethodHandler instances and
 * keeps the audio event sink in a field while Dart listens. The printer helpers turn the SDK's
 * asynchronous callbacks into blocking calls with CountDownLatch and LatchCallback. getCmdSet
 * caches the recognized command set in cmdSetResult and uses recognizeLock so that only one thread
 * queries the printer at a time.
 */
package com.taltatra.voice_order_app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.callback.LatchCallback;
import app.printing.ConnectCallback;
import app.printing.ConnectPrinterTask;
import app.printing.PrinterMethodHandler;
import app.printing.VersionCheckTask;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Ref;

public final class MainActivity extends FlutterActivity {
    public final String vibrationChannelName = "com.taltatra.voice_order_app/vibration";
    public final String audioChannelName = "voice_order/audio";
    public final String audioEventsChannelName = "voice_order/audio/events";
    public final String shareWechatChannelName = "voice_order/share_wechat";
    public final String otaChannelName = "voice_order/ota";
    public final String printChannelName = "voice_order/print";

    public MediaPlayer mediaPlayer;
    public EventChannel.EventSink audioEventSink;
    public Printer printer;
    public final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Holds the cached command-set id, where -2 means not recognized yet; once recognizeCmdSet
     * stores a value, getCmdSet returns it without asking the printer again.
     */
    public final AtomicInteger cmdSetResult = new AtomicInteger(-2);
    public final LinkedHashMap candidateDevices = new LinkedHashMap();
    /**
     * Set while a thread runs recognition in getCmdSet, so concurrent callers wait for its result
     * instead of starting another query.
     */
    public final AtomicBoolean recognizeLock = new AtomicBoolean(false);

    /**
     * Gives a label for log lines: ids 0–3 name the command sets, and -1 (no answer) and every
     * other id each get their own label.
     */
    public static String cmdSetName(int id) {
        switch (id) {
            case 0: return "TSC";
            case 1: return "CPCL";
            case 2: return "ESC";
            case 3: return "ZPL";
            case -1: return "未知";
            default: return "未识别";
        }
    }

    /**
     * Maps an id to the SDK's Instruction; -1 and every unlisted id fall back to ESC.
     */
    public static Instruction toInstruction(int id) {
        switch (id) {
            case 0: return Instruction.TSC;
            case 1: return Instruction.CPCL;
            case 2: return Instruction.ESC;
            case 3: return Instruction.ZPL;
            default: return Instruction.ESC;
        }
    }

    public static final int INITIAL_VALUE = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A failure while setting up logging is only logged, so the activity still starts; the
        // version check then runs on a separate thread so onCreate does not block.
        try {
            File logFile = new File(getExternalFilesDir(null), "prideza_sdk.log");
            Printer.setLogEnable(true, logFile);
            Log.i("TaltaTra", "[蓝牙打印] 佳博 SDK 日志已开启: " + logFile.getAbsolutePath());
        } catch (Exception e) {
            Log.w("TaltaTra", "[蓝牙打印] 开启佳博 SDK 日志失败: " + e.getMessage());
        }
        VersionCheckTask versionCheckTask = new VersionCheckTask(this, INITIAL_VALUE);
        Thread thread = new Thread(versionCheckTask);
        thread.start();
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // All five method channels use PrinterMethodHandler, and only the second argument differs:
        // 0 vibration, 1 audio, 2 ota, 3 share, 4 print.
        new MethodChannel(engine, vibrationChannelName).setMethodCallHandler(new PrinterMethodHandler(this, 0));
        new MethodChannel(engine, audioChannelName).setMethodCallHandler(new PrinterMethodHandler(this, 1));
        new MethodChannel(engine, otaChannelName).setMethodCallHandler(new PrinterMethodHandler(this, 2));
        new MethodChannel(engine, shareWechatChannelName).setMethodCallHandler(new PrinterMethodHandler(this, 3));
        new MethodChannel(engine, printChannelName).setMethodCallHandler(new PrinterMethodHandler(this, 4));
        // Playback events reach the Dart side only while it listens.
        new EventChannel(engine, audioEventsChannelName).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                audioEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                audioEventSink = null;
            }
        });
    }

    @Override
    public final void onDestroy() {
        try {
            // Errors from release are swallowed so super.onDestroy always runs, and the field is
            // cleared so the released player is not reached again.
            MediaPlayer mp = mediaPlayer;
            if (mp != null) mp.release();
        } catch (Exception ignored) {}
        mediaPlayer = null;
        super.onDestroy();
    }

    public final int getCmdSet(Printer printer) {
        try {
            // Fast path: any value other than -2 is returned without a new query, including -1
            // from a failed recognition.
            int cached = cmdSetResult.get();
            if (cached != -2) {
                return cached;
            }
            // Losing the compareAndSet means another thread is already recognizing. This thread
            // polls every 100 ms for up to 12 s, the same limit recognizeCmdSet waits, and can
            // still return -2 after timing out.
            if (!recognizeLock.compareAndSet(false, true)) {
                long waitUntil = System.currentTimeMillis() + 12000;
                while (cmdSetResult.get() == -2 && System.currentTimeMillis() < waitUntil) {
                    Thread.sleep(100);
                }
                return cmdSetResult.get();
            }
            try {
                int result = recognizeCmdSet(printer);
                Log.i("TaltaTra", "[蓝牙打印] 指令集识别: " + cmdSetName(result) + " (" + result + ")");
                return result;
            } finally {
                // The lock is cleared in finally so that a throw during recognition leaves
                // cmdSetResult at -2 and a later caller can try again.
                recognizeLock.set(false);
            }
        } catch (Throwable th) {
            // Checked exceptions, such as an InterruptedException from sleep, are rethrown
            // unchanged.
            throw rethrowUnchecked(th);
        }
    }

    public final int recognizeCmdSet(Printer printer) {
        // The await result is ignored. On a timeout or an exception, cmdSet keeps -1 unless the
        // callback has already written it, and whatever it holds is cached in cmdSetResult.
        CountDownLatch recognizeLatch = new CountDownLatch(1);
        AtomicInteger cmdSet = new AtomicInteger(-1);
        try {
            printer.recognizeCmdSet(new LatchCallback(6, cmdSet, recognizeLatch));
            recognizeLatch.await(12000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w("TaltaTra", "[蓝牙打印] 指令集识别异常: " + e.getMessage());
        }
        cmdSetResult.set(cmdSet.get());
        return cmdSet.get();
    }

    /**
     * Waits up to timeoutMs for the status callback and answers with a readable string instead of
     * throwing. The string is a timeout message, a no-response message when stateRef.element is
     * still null, or the status in hex followed by the six flags.
     */
    public static String queryStatus(Printer printer, long timeoutMs, Instruction instruction) {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            Ref.ObjectRef stateRef = new Ref.ObjectRef();
            printer.getPrinterStatus(instruction, new LatchCallback(5, stateRef, latch));
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return "查询超时(" + timeoutMs + "ms)";
            }
            PrinterState st = (PrinterState) stateRef.element;
            if (st == null) return "无响应(null)";
            int status = st.getStatus();
            return "status=0x" + Integer.toHexString(status)
                    + ", 缺纸=" + st.isOutOfPaper()
                    + ", 开盖=" + st.isOpenCover()
                    + ", 卡纸=" + st.isJampPaper()
                    + ", 暂停=" + st.isPausePrint()
                    + ", 打印中=" + st.isPrinting()
                    + ", 其他错误=" + st.isOtherError();
        } catch (Exception e) {
            return "查询异常: " + e.getMessage();
        }
    }

    /**
     * Returns at once. ConnectPrinterTask runs on a new thread and holds result, so the reply to
     * Dart comes from that thread; the callback and the task share connected, latch and lastErr to
     * pass the outcome and the last error between them.
     */
    public final void connectPrinter(BluetoothPrinterDevice printDevice, MethodChannel.Result result) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean connected = new AtomicBoolean(false);
        StringBuilder lastErr = new StringBuilder();
        ConnectCallback connectCallback = new ConnectCallback(this, connected, latch, lastErr);
        ConnectPrinterTask connectTask = new ConnectPrinterTask(connectCallback, printDevice, latch, this, connected, result, lastErr);
        new Thread(connectTask).start();
    }

    public final void shareImageToWechat(String filePath, String description) {
        File file = new File(filePath);
        if (file.exists()) {
            // The content URI uses the authority packageName + '.fileprovider', so a FileProvider
            // must be registered under that name.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // The intent targets the ShareImgUI activity in package com.tencent.mm directly, so
            // startActivity throws ActivityNotFoundException when that package is absent. The read
            // grant lets that activity open the content URI.
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra("Kdescription", description);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i("TaltaTra", "[微信分享] 已拉起微信发送图片: " + filePath);
        } else {
            // A missing file is reported as an IllegalStateException instead of being sent.
            throw new IllegalStateException("图片文件不存在: " + filePath);
        }
    }

    // Rethrows the throwable as is, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    public static void handleVibrate(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("vibrate")) {
            // Dart integers can arrive as Integer or Long, so the value is read as Number; a
            // missing duration gives 50 ms.
            Number dur = call.argument("duration");
            long ms = dur != null ? dur.longValue() : 50;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = manager.getDefaultVibrator();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Amplitude 5 on the 1–255 scale gives a weak one-shot pulse lasting ms
                    // milliseconds.
                    vibrator.vibrate(VibrationEffect.createOneShot(ms, 5));
                } else {
                    vibrator.vibrate(ms);
                }
            } else {
                // Below Android 12 the vibrator comes straight from VIBRATOR_SERVICE, and before
                // Android 8 the older vibrate(long) is used.
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(ms, 5));
                } else {
                    vibrator.vibrate(ms);
                }
            }
            result.success(Boolean.TRUE);
            return;
        }
        // Any method name other than "vibrate" goes to result.notImplemented().
        result.notImplemented();
    }
}
