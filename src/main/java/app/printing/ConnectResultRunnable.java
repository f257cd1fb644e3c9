/*
 * Runs once a Bluetooth printer connection attempt ends and answers the pending Flutter method
 * call with a map holding a success flag and a message. A success counts only while the shared
 * stillWaiting flag is still set. Otherwise the reply carries the text held in lastError, or the
 * timeout message when it is empty. On a counted success it also clears the activity's ready flag,
 * sets cmdSetResult, and may start a background DeviceListOrRecognizeTask guarded by
 * recognizeLock.
 */
package app.printing;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * 蓝牙打印机连接结果回调。
 * <p>
 * 连接成功且仍在等待时重置打印机状态并返回成功信息，
 * 否则返回失败原因（无记录时为“连接超时”）。
 */
public final class ConnectResultRunnable implements Runnable {
  public final boolean success;
  /**
   * Shared with the code that started the connection; a success that arrives after this flag was
   * cleared is reported as a failure.
   */
  public final AtomicBoolean stillWaiting;
  public final MainActivity activity;
  public final BluetoothPrinterDevice device;
  public final MethodChannel.Result result;
  /**
   * When it is non-empty, its whole content becomes the failure message; it is not read on the
   * success path.
   */
  public final StringBuilder lastError;

  public ConnectResultRunnable(final boolean success, final AtomicBoolean stillWaiting,
               final MainActivity activity, final BluetoothPrinterDevice device,
               final MethodChannel.Result result,
               final StringBuilder lastError) {
    super();
    this.success = success;
    this.stillWaiting = stillWaiting;
    this.activity = activity;
    this.device = device;
    this.result = result;
    this.lastError = lastError;
  }

  @Override
  public void run() {
    if (this.success && this.stillWaiting.get()) {
      this.activity.ready.set(false);
      this.activity.cmdSetResult.set(-2);

      Printer printer = this.activity.printer;
      if (printer != null && this.activity.cmdSetResult.get() == -2
          && this.activity.recognizeLock.compareAndSet(false, true)) {
        new Thread(new DeviceListOrRecognizeTask(9, this.activity, printer)).start();
      }

      // Address and name are looked up only for the log line; a null address, a null device or any
      // exception falls back to "?" so logging cannot stop the reply.
      String devAddr;
      try {
        BluetoothDevice bd = this.device.getBluetoothDevice();
        devAddr = (bd != null) ? (bd.getAddress() != null ? bd.getAddress() : "?") : "?";
      } catch (Exception e) {
        devAddr = "?";
      }
      String devName;
      try {
        devName = this.device.getPrinterName();
      } catch (Exception e) {
        devName = "?";
      }
      Printer current = this.activity.printer;
      Log.i("TaltaTra", "[蓝牙打印] 连接成功: " + devName + " (" + devAddr +
          "), isConnected=" + (current != null ? current.isConnected() : null));
      Pair successEntry = new Pair("success", true);
      Pair messageEntry = new Pair("message", "连接成功");
      java.util.Map response = MapsKt.mapOf(successEntry, messageEntry);
      this.result.success(response);
    } else {
      Log.w("TaltaTra", "[蓝牙打印] 连接失败/超时");
      Pair successEntry = new Pair("success", false);
      Pair messageEntry = new Pair("message",
          (this.lastError.length() > 0) ? this.lastError.toString() : "连接超时");
      java.util.Map response = MapsKt.mapOf(successEntry, messageEntry);
      this.result.success(response);
    }
  }
}
