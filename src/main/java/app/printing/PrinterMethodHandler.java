/*
 * Dispatches Flutter method-channel calls for the main activity, choosing a group of methods by
 * the handlerId fixed at construction. Id 0 forwards to the activity's static handleVibrate, 1
 * plays and stops audio, 2 checks whether a file parses as an APK, 3 shares an image, and any
 * other id handles printer search, connection, status and printing. Searching, status queries and
 * printing run on new threads that carry the pending Result, while the other branches reply
 * directly. Audio state (mediaPlayer, audioEventSink) and printer state (printer,
 * candidateDevices) live on the activity and are read and replaced here.
 */
package app.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.prideza.sdk2.Printer;
import com.prideza.sdk2.PrinterFinder;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;


/**
 * MainActivity 的 MethodChannel 调用处理器。
 * <p>
 * 按 handlerId 分派：0 交给 MainActivity 处理，1 为音频播放，2 为 APK 预检，
 * 3 为微信分享，其余为蓝牙打印机相关方法（通过 switch 按 call.method 分发）。
 */
public final class PrinterMethodHandler implements MethodChannel.MethodCallHandler {

  public final int handlerId;
  public final MainActivity activity;

  public PrinterMethodHandler(MainActivity activity, int handlerId) {
    this.handlerId = handlerId;
    this.activity = activity;
  }

  @Override
  public void onMethodCall(final MethodCall call,
                           final MethodChannel.Result result) {
    // Assigned and read only by the searchBluetoothDevices branch.
    boolean permitted;
    switch (this.handlerId) {
      case 0:
        MainActivity.handleVibrate(activity, call, result);
        break;
      case 1: {
        MainActivity act = this.activity;
        switch (call.method) {
          case "play": {
            String path = call.argument("path");
            if (path == null) path = "";
            // May be null; only a positive position below the prepared clip's duration is applied.
            final Integer positionMs = call.argument("positionMs");
            MediaPlayer mp = null;
            try {
              // 先停止并释放旧的 MediaPlayer，再新建
              MediaPlayer current = act.mediaPlayer;
              // The field is cleared before stop and release, and errors from each are swallowed,
              // so a failing old player cannot prevent a new one from being created; listeners
              // still get "stopped" for it.
              if (current != null) {
                // 重新播放：先 stop 再用新路径
                act.mediaPlayer = null;
                try {
                  current.stop();
                } catch (Exception _ignored) {
                }
                try {
                  current.release();
                } catch (Exception _ignored) {
                }
                {
                  EventChannel.EventSink ch = act.audioEventSink;
                  if (ch != null) ch.success("stopped");
                }
              }

              mp = new MediaPlayer();
              mp.setDataSource(path);
              // prepare() is synchronous, so the duration is known for the seek check below, and a
              // bad path throws straight into the catch.
              mp.prepare();

              if (positionMs != null && positionMs > 0) {
                final int safe = positionMs;
                // Example: positionMs 5000 on a 3000 ms clip is ignored and playback starts at 0.
                if (safe < mp.getDuration()) {
                  mp.seekTo(safe);
                }
              }

              mp.setOnCompletionListener(new PlaybackCompletionListener(act));
              mp.setOnErrorListener(new PlaybackErrorListener(mp, act));
              // Stored before start(), so if start() throws, the catch finds mp equal to
              // act.mediaPlayer and leaves it unreleased.
              act.mediaPlayer = mp;

              mp.start();

              result.success(true);
            } catch (Exception e) {
              // 播放失败：释放新建但未交给 act 的 MediaPlayer
              if (mp != null && mp != act.mediaPlayer) {
                mp.release();
              }
              {
                EventChannel.EventSink ch = act.audioEventSink;
                if (ch != null) ch.success("error");
              }
              // Listeners get "error" on the event sink while the caller gets PLAY_ERROR with the
              // exception message.
              result.error("PLAY_ERROR", e.getMessage(), null);
            }
            break;
          }
          case "stop": {
            // Stop always answers true, even when nothing was playing; "stopped" is sent only if a
            // player existed.
            MediaPlayer current = act.mediaPlayer;
            if (current != null) {
              act.mediaPlayer = null;
              try {
                current.stop();
              } catch (Exception _ignored) {
              }
              try {
                current.release();
              } catch (Exception _ignored) {
              }
              {
                EventChannel.EventSink ch = act.audioEventSink;
                if (ch != null) ch.success("stopped");
              }
            }
            result.success(true);
            break;
          }
          default:
            result.notImplemented();
        }
      }
      break;
      case 2: {
        MainActivity act = this.activity;
        if (call.method.equals("checkApk")) {
          String path = call.argument("path");
          if (path == null) path = "";
          try {
            android.content.pm.PackageInfo pkgInfo =
                act.getPackageManager().getPackageArchiveInfo(path, 0);
            result.success(pkgInfo != null);
          } catch (Exception e) {
            Log.w("TaltaTra", "[OTA预检] APK解析失败: " + e.getMessage());
            result.success(false);
          }
        } else {
          result.notImplemented();
        }
      }
      break;
      case 3: {
        MainActivity act = this.activity;
        if (call.method.equals("shareImageToWechat")) {
          String path = call.argument("path");
          if (path == null) path = "";
          String description = call.argument("description");
          // A missing description falls back to a default caption; the path is passed on as is,
          // even when empty.
          if (description == null) {
            description = "分享图片";
          }
          try {
            act.shareImageToWechat(path, description);
            result.success(true);
          } catch (ActivityNotFoundException e) {
            Log.w("TaltaTra", "[微信分享] 未找到微信入口: " + e.getMessage());
            result.error("WECHAT_NOT_FOUND", "未检测到微信", null);
          } catch (Exception e) {
            Log.e("TaltaTra", "[微信分享] 失败: " + e.getMessage());
            result.error("SHARE_FAILED", e.getMessage(), null);
          }
        } else {
          result.notImplemented();
        }
      }
      break;
      default: {
        final MainActivity act = this.activity;
        switch (call.method) {
          case "searchBluetoothDevices": {
            final Map<String, BluetoothPrinterDevice> pending = act.candidateDevices;
            // From API level S, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below
            // it, only BLUETOOTH is checked.
            permitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? act.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && act.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                : act.checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            if (!permitted) {
              result.error("PERMISSION_DENIED", "缺少蓝牙权限", null);
            } else {
              // Clearing first means the reply built after the search lists only devices added to
              // the map from this point on.
              pending.clear();

              BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
              if (adapter != null) {
                if (!adapter.isEnabled()) {
                  try {
                    adapter.enable();
                    // 最多等待约 3 秒让蓝牙开启
                    int attempts = 0;
                    // Polls every 200 ms, at most 15 times; the code carries on whatever the final
                    // state is, and that state is only logged.
                    while (attempts < 15 && !adapter.isEnabled()) {
                      Thread.sleep(200L);
                      attempts++;
                    }
                    Log.i("TaltaTra", "[蓝牙打印] 蓝牙已请求开启, 状态: " + adapter.isEnabled());
                  } catch (Exception e) {
                    Log.w("TaltaTra", "[蓝牙打印] 开启蓝牙异常: " + e.getMessage());
                  }
                }
                try {
                  Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                  for (BluetoothDevice bd : bonded) {
                    final String addr = bd.getAddress();
                    if (addr != null && !addr.isEmpty()) {
                      // Keyed by address, so putting the same device again replaces its one entry
                      // instead of adding a duplicate.
                      pending.put(addr, new BluetoothPrinterDevice(bd, 0));
                    }
                  }
                  Log.i("TaltaTra", "[蓝牙打印] 已配对设备 " + bonded.size() + " 台纳入候选");
                } catch (Exception e) {
                  Log.w("TaltaTra", "[蓝牙打印] 读取已配对设备异常: " + e.getMessage());
                }
              }

              final PrinterFinder finder = new PrinterFinder();
              final PrinterFinderListener listener = new PrinterFinderListener(act);

              // Task id 0 selects the search branch of PrinterSearchRunnable, which answers the
              // Result; this branch itself returns without replying.
              new Thread(new PrinterSearchRunnable(finder, listener, act, result, 0)).start();
            }
            break;
          }
          case "queryPrinterStatus":
            if (act.printer != null && act.printer.isConnected()) {
              final Printer printer = act.printer;
              // queryStatus runs on its own thread with the 2000L argument and the instruction set
              // derived from getCmdSet; the reply is posted back through runOnUiThread.
              new Thread(() -> {
                String desc = MainActivity.queryStatus(printer, 2000L, MainActivity.toInstruction(act.getCmdSet(printer)));
                act.runOnUiThread(() -> result.success(MapsKt.mapOf(new Pair("success", true), new Pair("stateDesc", desc))));
              }).start();
            } else {
              result.success(MapsKt.mapOf(new Pair("success", false), new Pair("stateDesc", "打印机未连接")));
            }
            break;
          case "printPng": {
            String path = call.argument("path");
            if (path == null) path = "";
            final Integer w = call.argument("widthDots");
            // Defaults used when the caller omits them: 832 dots wide and a cmdSetHint of -2.
            final int widthDots = w != null ? w : 832;
            final Integer cmdHint = call.argument("cmdSetHint");
            final int cmdSetHint = cmdHint != null ? cmdHint : -2;
            // The connection is checked before the thread starts; the task gets the printer
            // reference read at this moment.
            if (act.printer != null && act.printer.isConnected()) {
              new Thread(new ImagePrintTask(path, widthDots, cmdSetHint, act, act.printer, result)).start();
            } else {
              result.error("NOT_CONNECTED", "打印机未连接", null);
            }
            break;
          }
          case "printTest": {
            final Integer w = call.argument("widthDots");
            final int widthDots = w != null ? w : 832;
            final Integer cmdHint = call.argument("cmdSetHint");
            final int cmdSetHint = cmdHint != null ? cmdHint : -2;
            if (act.printer != null && act.printer.isConnected()) {
              final TestPagePrintTask t = new TestPagePrintTask(
                  cmdSetHint, act, act.printer, widthDots, result);
              new Thread(t).start();
            } else {
              result.error("NOT_CONNECTED", "打印机未连接", null);
            }
            break;
          }
          case "connect": {
            String addr = call.argument("address");
            if (addr == null) addr = "";
            // Only addresses already put into candidateDevices, by a search or by
            // connectByAddress, can be connected; any other address gets DEVICE_NOT_FOUND.
            final BluetoothPrinterDevice device = (BluetoothPrinterDevice) act.candidateDevices.get(addr);
            if (device == null) {
              result.error("DEVICE_NOT_FOUND", "请先搜索打印机", null);
            } else {
              act.connectPrinter(device, result);
            }
            break;
          }
          case "disconnect": {
            try {
              if (act.printer != null) {
                act.printer.disconnect();
              }
              // The field is cleared only when disconnect does not throw; after an exception the
              // old printer stays referenced.
              act.printer = null;
              result.success(true);
            } catch (Exception e) {
              result.error("DISCONNECT_ERROR", e.getMessage(), null);
            }
            break;
          }
          case "isConnected":
            // A missing printer reports false rather than an error.
            final Boolean connected;
            if (act.printer != null) {
              connected = act.printer.isConnected();
            } else {
              connected = false;
            }
            result.success(connected);
            break;
          case "connectByAddress": {
            String safeAddr = call.argument("address");
            if (safeAddr == null) safeAddr = "";
            // isBlank rejects whitespace-only addresses as well as the empty default used when the
            // argument is missing.
            if (StringsKt.isBlank(safeAddr)) {
              result.error("DEVICE_NOT_FOUND", "地址为空", null);
            } else {
              final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
              if (adapter == null || !adapter.isEnabled()) {
                result.error("BT_DISABLED", "蓝牙未开启", null);
              } else {
                BluetoothDevice bd;
                try {
                  // getRemoteDevice throws for a malformed address; the break leaves the switch
                  // right after the error reply, so no connection is attempted.
                  bd = adapter.getRemoteDevice(safeAddr);
                } catch (Exception e) {
                  result.error("DEVICE_NOT_FOUND", "无效地址: " + e.getMessage(), null);
                  break;
                }
                final BluetoothPrinterDevice pd = new BluetoothPrinterDevice(bd, 0);
                // 写入候选设备表，与 connect 走同一条 connectPrinter 路径
                act.candidateDevices.put(safeAddr, pd);
                act.connectPrinter(pd, result);
              }
            }
            break;
          }
          default:
            result.notImplemented();
        }
      }
    }
  }
}
