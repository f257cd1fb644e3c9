/*
 * Runs one of three unrelated background jobs chosen by taskId, with its four inputs passed as
 * untyped objects and cast according to that id. Id 0 runs a printer search for a fixed period,
 * turns the activity's candidate devices into name/address maps and posts them, or the error, back
 * on the UI thread. Id 1 completes a future with a background worker's result once both watched
 * futures are done, and only once. Any other id cancels one work item on every scheduler, then
 * hands pending work to the schedulers again.
 */
package app.printing;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import com.google.common.util.concurrent.ListenableFuture;
import com.prideza.sdk2.PrinterFinder;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.taltatra.voice_order_app.MainActivity;

import dev.fluttercommunity.workmanager.BackgroundWorker;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * 按 taskId 分派的后台任务。
 * <p>
 * 0：搜索蓝牙打印机并返回设备列表；1：两个 Future 都完成后回传后台任务结果；
 * 其余：每个调度器先取消该任务，再按配置把 WorkDatabase 中待调度的任务交给它们。
 */
public final class PrinterSearchRunnable implements Runnable {
  public final int taskId;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  /**
   * Argument order matters: each branch casts first through fourth to different types, so a
   * mismatch throws ClassCastException at run time.
   */
  public PrinterSearchRunnable(Object first, Object second, Object third, Object fourth, int taskId) {
    super();
    this.taskId = taskId;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public void run() {
    switch (this.taskId) {
      case 0: {
        PrinterFinder f = (PrinterFinder) this.first;
        PrinterFinderListener listener1 = (PrinterFinderListener) this.second;
        MainActivity act = (MainActivity) this.third;
        MethodChannel.Result res = (MethodChannel.Result) this.fourth;
        try {
          f.searchPrinters(listener1);
          int t = 0;
          // A fixed wait of 20 sleeps of 500 ms, about 10 seconds, that never ends early; an
          // interrupt throws into the catch and is reported as an error.
          while (t < 10000) {
            Thread.sleep(500L);
            t += 500;
          }
          f.stopSearchDevice();
          // 收集搜索到的设备元数据
          Collection devices = act.candidateDevices.values();
          List<Map> deviceList = new ArrayList<>();
          Iterator iterator = devices.iterator();
          while (iterator.hasNext()) {
            Object element = iterator.next();
            BluetoothPrinterDevice pd = (BluetoothPrinterDevice) element;
            Map deviceInfo = null;
            try {
              BluetoothDevice bd = pd.getBluetoothDevice();
              // Prefers the Bluetooth name and falls back to the printer name; a missing address
              // becomes an empty string.
              String devName = (bd != null)
                  ? (bd.getName() != null ? bd.getName() : pd.getPrinterName())
                  : pd.getPrinterName();
              Pair[] entries = new Pair[2];
              entries[0] = new Pair("name", devName);
              entries[1] = new Pair("address",
                  (bd != null) ? (bd.getAddress() != null ? bd.getAddress() : "") : "");
              deviceInfo = MapsKt.mapOf(entries);
            } catch (Exception ignored) {
            }
            // A device whose lookup throws is left out of the list rather than failing the whole
            // reply.
            if (deviceInfo != null) {
              deviceList.add(deviceInfo);
            }
          }
          Log.i("TaltaTra", "[蓝牙打印] 搜索结束, 找到 " + deviceList.size() + " 台设备");
          act.runOnUiThread(new DeviceListOrRecognizeTask(7, res, deviceList));
        } catch (Exception e) {
          Log.e("TaltaTra", "[蓝牙打印] 搜索异常: " + e.getMessage());
          act.runOnUiThread(new ErrorReportTask(res, e, 0));
        }
        break;
      }
      case 1: {
        ListenableFuture future = (ListenableFuture) this.first;
        BackgroundWorker worker = (BackgroundWorker) this.second;
        ListenableFuture workerFuture = worker.resultFuture;
        AtomicBoolean finished = (AtomicBoolean) this.third;
        CallbackToFutureAdapter.Completer complete = (CallbackToFutureAdapter.Completer) this.fourth;
        boolean complete0 = future.isDone();
        boolean partialComplete = workerFuture.isDone();
        // compareAndSet lets completion happen only once, even if this runnable runs several times
        // after both futures finish.
        if (complete0 && partialComplete && finished.compareAndSet(false, true)) {
          ListenableFuture settled;
          // The first future's value and any failure are discarded; only its completion matters
          // here.
          if (!future.isCancelled()) {
            settled = future;
          } else {
            settled = null;
          }
          if (settled != null) {
            try {
              settled.get();
            } catch (Exception e) {
              // 异常忽略，只回传后台任务的结果
            }
          }
          // 后台任务失败或被取消时仍然回传（结果为 null），完成回调不会丢失
          Object workerResult = null;
          try {
            workerResult = workerFuture.get();
          } catch (Exception e) {
          }
          complete.set(workerResult);
        }
        break;
      }
      default: {
        List schedulers = (List) this.first;
        WorkGenerationalId id = (WorkGenerationalId) this.second;
        Configuration configuration = (Configuration) this.third;
        WorkDatabase workDatabase = (WorkDatabase) this.fourth;
        // With an empty scheduler list nothing is cancelled, but schedule is still called.
        Iterator iterator = schedulers.iterator();
        while (iterator.hasNext()) {
          Object element = iterator.next();
          ((Scheduler) element).cancel(id.getWorkSpecId());
        }
        Schedulers.schedule(configuration, workDatabase, schedulers);
        break;
      }
    }
  }
}
