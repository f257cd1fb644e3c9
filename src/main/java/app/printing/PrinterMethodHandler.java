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

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;


/**
 * MainActivity 的 MethodChannel 调用处理器。
 * <p>
 * 按 handlerId 分派：0 交给 MainActivity 处理，1 为音频播放，2 为 APK 预检，
 * 3 为微信分享，其余为蓝牙打印机相关方法（通过 switch 按 call.a 分发）。
 */
public final class PrinterMethodHandler implements x3.n_2 {

  public final int handlerId;
  public final MainActivity activity;

  public PrinterMethodHandler(MainActivity activity, int handlerId) {
    this.handlerId = handlerId;
    this.activity = activity;
  }

  @Override
  public void onMethodCall(final x3.m_2 call,
                           final x3.o_2 result) {
    Map resp;
    boolean permitted;
    switch (this.handlerId) {
      case 0:
        MainActivity.handleVibrate(activity, call, (w3.k_2) result);
        break;
      case 1: {
        MainActivity act = this.activity;
        String method1 = call.a;
        switch (method1) {
          case "play": {
            String path = (String) call.a("path");
            if (path == null) path = "";
            final Integer positionMs = (Integer) call.a("positionMs");
            MediaPlayer mp = null;
            try {
              // 先停止并释放旧的 MediaPlayer，再新建
              MediaPlayer current = act.mediaPlayer;
              if (current != null) {
                // 重新播放：先 stop 再用新路径
                MediaPlayer old = current;
                act.mediaPlayer = null;
                try {
                  old.stop();
                } catch (Exception _ignored) {
                }
                try {
                  old.release();
                } catch (Exception _ignored) {
                }
                {
                  x3.g_2 ch = act.channel;
                  if (ch != null) ch.a("stopped");
                }
              }

              mp = new MediaPlayer();
              mp.setDataSource(path);
              mp.prepare();

              if (positionMs != null && positionMs > 0) {
                final int safe = positionMs;
                if (safe < mp.getDuration()) {
                  mp.seekTo(safe);
                }
              }

              mp.setOnCompletionListener(new PlaybackCompletionListener(act));
              mp.setOnErrorListener(new PlaybackErrorListener(mp, act));
              act.mediaPlayer = mp;

              mp.start();

              ((w3.k_2) result).a(true);
            } catch (Exception e) {
              // 播放失败：释放新建但未交给 act 的 MediaPlayer
              if (mp != null && mp != act.mediaPlayer) {
                mp.release();
              }
              {
                x3.g_2 ch = act.channel;
                if (ch != null) ch.a("error");
              }
              ((w3.k_2) result).c("PLAY_ERROR", e.getMessage(), null);
            }
            break;
          }
          case "stop": {
            MediaPlayer current = act.mediaPlayer;
            if (current != null) {
              MediaPlayer mp = current;
              act.mediaPlayer = null;
              try {
                mp.stop();
              } catch (Exception _ignored) {
              }
              try {
                mp.release();
              } catch (Exception _ignored) {
              }
              {
                x3.g_2 ch = act.channel;
                if (ch != null) ch.a("stopped");
              }
            }
            ((w3.k_2) result).a(true);
            break;
          }
          default:
            ((w3.k_2) result).b();
        }
      }
      break;
      case 2: {
        MainActivity act = this.activity;
        String method1 = call.a;
        if (method1.equals("checkApk")) {
          String path = (String) call.a("path");
          if (path == null) path = "";
          try {
            android.content.pm.PackageInfo pkgInfo =
                act.getPackageManager().getPackageArchiveInfo(path, 0);
            ((w3.k_2) result).a(pkgInfo != null);
          } catch (Exception e) {
            Log.w("TaltaTra", "[OTA预检] APK解析失败: " + e.getMessage());
            ((w3.k_2) result).a(false);
          }
        } else {
          ((w3.k_2) result).b();
        }
      }
      break;
      case 3: {
        MainActivity act = this.activity;
        String method1 = call.a;
        if (method1.equals("shareImageToWechat")) {
          String path = (String) call.a("path");
          if (path == null) path = "";
          String description = (String) call.a("description");
          if (description == null) {
            description = "分享图片";
          }
          try {
            act.shareImageToWechat(path, description);
            ((w3.k_2) result).a(true);
          } catch (ActivityNotFoundException e) {
            Log.w("TaltaTra", "[微信分享] 未找到微信入口: " + e.getMessage());
            ((w3.k_2) result).c("WECHAT_NOT_FOUND", "未检测到微信", null);
          } catch (Exception e) {
            Log.e("TaltaTra", "[微信分享] 失败: " + e.getMessage());
            ((w3.k_2) result).c("SHARE_FAILED", e.getMessage(), null);
          }
        } else {
          ((w3.k_2) result).b();
        }
      }
      break;
      default: {
        final MainActivity act = this.activity;
        switch (call.a) {
          case "searchBluetoothDevices": {
            final MainActivity p = act;
            final w3.k_2 r = (w3.k_2) result;
            final Map<String, BluetoothPrinterDevice> pending = act.pendingResults;
            permitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? p.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && p.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                : p.checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            if (!permitted) {
              r.c("PERMISSION_DENIED", "缺少蓝牙权限", null);
            } else {
              pending.clear();

              BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
              if (adapter != null) {
                if (!adapter.isEnabled()) {
                  try {
                    adapter.enable();
                    // 最多等待约 3 秒让蓝牙开启
                    int attempts = 0;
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
                      pending.put(addr, new BluetoothPrinterDevice(bd, 0));
                    }
                  }
                  Log.i("TaltaTra", "[蓝牙打印] 已配对设备 " + bonded.size() + " 台纳入候选");
                } catch (Exception e) {
                  Log.w("TaltaTra", "[蓝牙打印] 读取已配对设备异常: " + e.getMessage());
                }
              }

              final PrinterFinder finder = new PrinterFinder();
              final PrinterFinder f = finder;
              final PrinterFinderListener listener = new PrinterFinderListener(act);
              final MainActivity searchAct = act;
              final w3.k_2 searchResult = r;

              new Thread(new PrinterSearchRunnable(f, listener, searchAct, searchResult, 0)).start();
            }
            break;
          }
          case "queryPrinterStatus":
            if (act.printer != null && act.printer.isConnected()) {
              final w3.k_2 qr = (w3.k_2) result;
              final MainActivity qa = act;
              final Printer qp = act.printer;
              new Thread(() -> {
                String desc = MainActivity.queryStatus(qp, 2000L, MainActivity.toInstruction(qa.getCmdSet(qp)));
                qa.runOnUiThread(() -> qr.a(MapsKt.mapOf(new Pair("success", true), new Pair("stateDesc", desc))));
              }).start();
            } else {
              resp = MapsKt.mapOf(new Pair("success", false), new Pair("stateDesc", "打印机未连接"));
              ((w3.k_2) result).a(resp);
            }
            break;
          case "printPng": {
            String path = (String) call.a("path");
            if (path == null) path = "";
            final Integer w = (Integer) call.a("widthDots");
            final int widthDots = w != null ? w : 832;
            final Integer cmdHint = (Integer) call.a("cmdSetHint");
            final int cmdSetHint = cmdHint != null ? cmdHint : -2;
            if (act.printer != null && act.printer.isConnected()) {
              final MainActivity a = act;
              final String filePath = path;
              final w3.k_2 res = (w3.k_2) result;
              final Printer p = act.printer;
              new Thread(new ImagePrintTask(filePath, widthDots, cmdSetHint, a, p, res)).start();
            } else {
              ((w3.k_2) result).c("NOT_CONNECTED", "打印机未连接", null);
            }
            break;
          }
          case "printTest": {
            final Integer ww = (Integer) call.a("widthDots");
            final int widthDots1 = ww != null ? ww : 832;
            final Integer cc = (Integer) call.a("cmdSetHint");
            final int cmdSetHint1 = cc != null ? cc : -2;
            if (act.printer != null && act.printer.isConnected()) {
              final TestPagePrintTask t = new TestPagePrintTask(
                  cmdSetHint1, act, act.printer, widthDots1, (w3.k_2) result);
              new Thread(t).start();
            } else {
              ((w3.k_2) result).c("NOT_CONNECTED", "打印机未连接", null);
            }
            break;
          }
          case "connect": {
            String addr = (String) call.a("address");
            if (addr == null) addr = "";
            final BluetoothPrinterDevice device = (BluetoothPrinterDevice) act.pendingResults.get(addr);
            if (device == null) {
              ((w3.k_2) result).c("DEVICE_NOT_FOUND", "请先搜索打印机", null);
            } else {
              act.connectPrinter(device, (w3.k_2) result);
            }
            break;
          }
          case "disconnect": {
            try {
              if (act.printer != null) {
                act.printer.disconnect();
              }
              act.printer = null;
              ((w3.k_2) result).a(true);
            } catch (Exception e) {
              ((w3.k_2) result).c("DISCONNECT_ERROR", e.getMessage(), null);
            }
            break;
          }
          case "isConnected":
            final Boolean connected;
            if (act.printer != null) {
              connected = act.printer.isConnected();
            } else {
              connected = false;
            }
            ((w3.k_2) result).a(connected);
            break;
          case "connectByAddress": {
            String safeAddr = (String) call.a("address");
            if (safeAddr == null) safeAddr = "";
            if (StringsKt.isBlank(safeAddr)) {
              ((w3.k_2) result).c("DEVICE_NOT_FOUND", "地址为空", null);
            } else {
              final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
              if (adapter == null || !adapter.isEnabled()) {
                ((w3.k_2) result).c("BT_DISABLED", "蓝牙未开启", null);
              } else {
                BluetoothDevice bd;
                try {
                  bd = adapter.getRemoteDevice(safeAddr);
                } catch (Exception e) {
                  ((w3.k_2) result).c("DEVICE_NOT_FOUND", "无效地址: " + e.getMessage(), null);
                  break;
                }
                final BluetoothPrinterDevice pd = new BluetoothPrinterDevice(bd, 0);
                // 写入候选设备表，与 connect 走同一条 connectPrinter 路径
                act.pendingResults.put(safeAddr, pd);
                act.connectPrinter(pd, (w3.k_2) result);
              }
            }
            break;
          }
          default:
            ((w3.k_2) result).b();
        }
      }
    }
  }
}
