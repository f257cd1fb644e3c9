package app.printing;

import android.util.Log;

import com.prideza.sdk2.Printer;
import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * Kind 7 answers a search with its device list on the UI thread; kind 9 recognises the command
 * set of a printer that just connected and then frees the recognition lock its starter took.
 */
public final class DeviceListOrRecognizeTask implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;

   public DeviceListOrRecognizeTask(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 7:
            ((MethodChannel.Result) this.first).success((List) this.second);
            break;
         default:
            MainActivity activity = (MainActivity) this.first;
            try {
               int result = activity.recognizeCmdSet((Printer) this.second);
               Log.i("TaltaTra", "[蓝牙打印] 连接后指令集识别: " + MainActivity.cmdSetName(result) + " (" + result + ")");
            } finally {
               activity.recognizeLock.set(false);
            }
            break;
      }
   }
}
