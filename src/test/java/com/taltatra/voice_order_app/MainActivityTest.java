package com.taltatra.voice_order_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.VibratorManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import standin.FlutterHost.Dart;

public class MainActivityTest extends AppTestBase {
    private static final String VIBRATION = "com.taltatra.voice_order_app/vibration";
    private static final String AUDIO = "voice_order/audio";
    private static final String SHARE = "voice_order/share_wechat";

    @Test
    public void vibrate() throws Exception {
        launch();
        expect("ok true", call(VIBRATION, "vibrate", "duration", 30));
        long[] ms = {shadowOf(act.getSystemService(VibratorManager.class).getDefaultVibrator()).getMilliseconds(), 0};
        expect("ok true", call(VIBRATION, "vibrate"));
        ms[1] = shadowOf(act.getSystemService(VibratorManager.class).getDefaultVibrator()).getMilliseconds();
        // The second vibrate call passes no duration, so the 50 ms recorded for it is the default.
        assertEquals("[30, 50]", Arrays.toString(ms));
        // The handler does not handle cancel, so the call is answered as not implemented.
        expect("error NOT_IMPLEMENTED", call(VIBRATION, "cancel"));
    }

    @Test
    public void playAndStop() throws Exception {
        launch();
        File wav = new File(act.getCacheDir(), "a.wav");
        // 100 ms of silence
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]),
                new AudioFormat(8000, 8, 1, false, false), 800), AudioFileFormat.Type.WAVE, wav);
        expect("ok true", call(AUDIO, "play", "path", wav.getPath(), "positionMs", 0));
        expect("ok true", call(AUDIO, "play", "path", wav.getPath()));
        // Lets the 100 ms clip play to its end, after which the activity has dropped its player.
        Dart.runLooper(5000, () -> act.mediaPlayer == null);
        expect("error PLAY_ERROR", call(AUDIO, "play", "path", wav.getPath() + ".missing"));
        expect("ok true", call(AUDIO, "play", "path", wav.getPath()));
        expect("ok true", call(AUDIO, "stop"));
        expect("ok true", call(AUDIO, "play", "path", wav.getPath()));
        // A player error makes the activity release the player and send an error event.
        shadowOf(act.mediaPlayer).invokeErrorListener(1, 0);
        assertNull(act.mediaPlayer);
        // Replacing a playing clip gives stopped, the natural end gives completed, the missing
        // file gives error, the explicit stop gives stopped, and the injected error gives error.
        assertEquals("[stopped, completed, error, stopped, error]", events.toString());
    }

    @Test
    public void checkApk() throws Exception {
        launch();
        File text = new File(act.getCacheDir(), "a.txt");
        Files.write(text.toPath(), "not an apk".getBytes());
        // the package aapt built from this app's manifest and resources
        expect("ok true", call("voice_order/ota", "checkApk", "path", "target/resources.ap_"));
        // A readable file that is not a package gives ok false rather than an error reply.
        expect("ok false", call("voice_order/ota", "checkApk", "path", text.getPath()));
    }

    @Test
    public void shareImageToWechat() throws Exception {
        launch();
        File png = new File(act.getCacheDir(), "a.png");
        Files.write(png.toPath(), new byte[] {1});
        // With activity checking on, starting an intent that nothing resolves fails, so the share
        // reports WECHAT_NOT_FOUND until WeChat's share screen is registered below.
        shadowOf(act.getApplication()).checkActivities(true);
        expect("error WECHAT_NOT_FOUND", call(SHARE, "shareImageToWechat", "path", png.getPath()));
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(wechat, filter);
        expect("ok true", call(SHARE, "shareImageToWechat", "path", png.getPath(), "description", "d"));
        Intent sent = shadowOf(act).getNextStartedActivity();
        // The intent must be an explicit ACTION_SEND to WeChat, carrying the description argument
        // as the Kdescription extra.
        assertEquals(Intent.ACTION_SEND + wechat + "d", sent.getAction() + sent.getComponent() + sent.getStringExtra("Kdescription"));
        // The cached file is passed as a content URI from the app's file provider under its cache
        // path.
        assertEquals("content://com.taltatra.voice_order_app.fileprovider/cache/a.png",
                sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // WeChat is now registered, so a missing file gives SHARE_FAILED instead of
        // WECHAT_NOT_FOUND.
        expect("error SHARE_FAILED", call(SHARE, "shareImageToWechat", "path", png.getPath() + ".missing"));
    }
}
