// Stand-in for the Flutter host and the Dart side of the app (the start of the app): launches
// MainActivity under Robolectric, the Android host of this project, with the manifest's content
// providers, a version gateway and a bonded Bluetooth printer, then sends the method calls of a file
// the user names, one a line ("channel method {JSON arguments}"; numbers arrive as Flutter's codec
// gives them: Integer when they fit 32 bits, else Long), and prints every reply, error, audio event,
// started activity and dialog. Options after the file:
//   --cmdset=TSC|CPCL|ESC|ZPL  command set of the Bluetooth printer (default TSC)
//   --no-permissions           start without the Bluetooth permissions
//   --gateway=URL              a running gateway; otherwise a Gateway is started that answers
//   --min-version=N            (default 1, the app's own version code)
//   --wechat                   WeChat's share screen is installed
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import app.printing.VersionCheckTask;

import com.prideza.sdk2.model.Instruction;
import com.taltatra.voice_order_app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import io.flutter.plugin.common.MethodChannel;

public final class FlutterHost {
    public static void main(String[] args) {
        RobolectricMain.run(Body.class, String.join(" ", args).trim().split("\\s+"));
    }

    /** The answer of one call: a success value, an error or "not implemented". */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void notImplemented() {
            code = "NOT_IMPLEMENTED";
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "no reply" : code == null ? "ok " + value : "error " + code + (message == null ? "" : ": " + message);
        }
    }

    // Verified without Android's classes, which only the sandbox has; Dart runs inside the sandbox.
    @RunWith(RobolectricTestRunner.class)
    public static final class Body {
        @Test
        public void run() throws Exception {
            Dart.start(RobolectricMain.args());
        }
    }

    /** Plays the Dart side of the app inside Robolectric; the tests use it too. */
    public static final class Dart {
        /** Creates the manifest's content providers, as Android does at the app's start, and launches MainActivity. */
        public static MainActivity launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            }
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        }

        /** Runs the main looper until the start's version check has ended (seen within 1 s, gone within 12 s). */
        public static void awaitVersionCheck() {
            BooleanSupplier running = () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(f -> f.getClassName().equals(VersionCheckTask.class.getName()));
            runLooper(1000, running);
            runLooper(12000, () -> !running.getAsBoolean());
        }

        /** Sends one call as the Dart side does and runs the main looper until it is answered (at most 60 s). */
        public static Reply call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
            Object path = arguments == null ? null : arguments.get("path");
            if (path instanceof String) {
                // Robolectric's MediaPlayer knows a file only when told what it holds: the host reads
                // the audio header as a real player would (JDK: WAV, AIFF, AU), or tells why it can't.
                DataSource source = DataSource.toDataSource((String) path);
                try {
                    AudioFileFormat f = AudioSystem.getAudioFileFormat(new File((String) path));
                    int ms = (int) (f.getFrameLength() * 1000L / f.getFormat().getFrameRate());
                    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
                } catch (Exception e) {
                    ShadowMediaPlayer.addException(source, new IOException("cannot play " + path + ": " + e.getMessage()));
                }
            }
            Reply reply = new Reply();
            activity.getFlutterEngine().invokeMethod(channel, method, arguments, reply);
            runLooper(60000, () -> reply.done);
            return reply;
        }

        /** Runs the main looper, its clock in step with the wall clock, until the condition holds or ms passed. */
        public static void runLooper(long ms, BooleanSupplier until) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + ms;
            while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
                main.idleFor(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            main.idle();
        }

        /** The start: sets the host up, launches the app and sends the calls of the file args[0]. */
        public static void start(String[] args) throws Exception {
            if (args.length == 0) {
                throw new IllegalArgumentException("usage: FlutterHost CALLS_FILE [options], see the top of FlutterHost.java");
            }
            Map<String, String> options = new HashMap<>();
            for (String a : Arrays.copyOfRange(args, 1, args.length)) {
                options.put(a.replaceAll("=.*", ""), a.replaceAll("^[^=]*=?", ""));
            }
            Gateway gateway = null;
            String url = options.get("--gateway");
            if (url == null) {
                gateway = new Gateway(0, options.getOrDefault("--min-version", "1"));
                url = gateway.url();
            }
            System.setProperty("voice_order.gateway", url);
            Application app = RuntimeEnvironment.getApplication();
            if (!options.containsKey("--no-permissions")) {
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            }
            File saved = new File("target/bt_printer.bin").getAbsoluteFile();
            BluetoothPrinter printer = new BluetoothPrinter("BT-Printer", "00:11:22:33:44:55",
                    Instruction.valueOf(options.getOrDefault("--cmdset", "TSC")), saved);
            if (options.containsKey("--wechat")) {
                ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, new IntentFilter(Intent.ACTION_SEND, "image/*"));
            }
            shadowOf(app).checkActivities(true);
            System.out.println("gateway " + url + "; Bluetooth printer " + printer.device.getName() + " "
                    + printer.device.getAddress() + " (" + printer.printer.cmdSet + ") saves to " + saved);

            MainActivity activity = launch();
            activity.getFlutterEngine().listen(activity.audioEventsChannelName, e -> System.out.println("event " + e));
            awaitVersionCheck();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + "] cancelable=" + shadowOf(dialog).isCancelable());
            }
            for (String line : Files.readAllLines(Paths.get(args[0]))) {
                String[] call = line.trim().split("\\s+", 3);
                if (call[0].isEmpty() || call[0].startsWith("#")) {
                    continue;
                }
                Map<String, Object> arguments = null;
                if (call.length > 2) {
                    JSONObject json = new JSONObject(call[2]);
                    arguments = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        arguments.put(key, json.isNull(key) ? null : json.get(key));
                    }
                }
                System.out.println("> " + line.trim());
                System.out.println("< " + call(activity, call[0], call[1], arguments));
                for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("started " + i + " data=" + i.getData() + " stream=" + i.getParcelableExtra(Intent.EXTRA_STREAM));
                }
            }
            // lets a playing file run to its end
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            if (gateway != null) {
                gateway.close();
            }
        }
    }
}
