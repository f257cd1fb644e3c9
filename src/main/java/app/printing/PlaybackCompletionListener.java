/*
 * When playback ends, releases the player and clears activity.mediaPlayer only if it still refers
 * to this player, so a newer one is kept. It then sends "completed" to the audio event sink when
 * one is attached.
 */
package app.printing;

import android.media.MediaPlayer;

import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.EventChannel;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
   public final MainActivity activity;

   public PlaybackCompletionListener(MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onCompletion(MediaPlayer mp) {
      try {
         mp.release();
      } catch (Exception e) {
      }
      if (activity.mediaPlayer == mp) {
         activity.mediaPlayer = null;
      }
      EventChannel.EventSink playbackEventSink = activity.audioEventSink;
      if (playbackEventSink != null) {
         playbackEventSink.success("completed");
      }
   }
}
