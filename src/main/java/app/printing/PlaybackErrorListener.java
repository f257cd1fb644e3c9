/*
 * On a playback error, releases the player captured at construction and clears
 * activity.mediaPlayer only if it still points to that player. It then sends "error" to the audio
 * event sink when one is present.
 */
package app.printing;

import android.media.MediaPlayer;

import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.EventChannel;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
   public final MediaPlayer player;
   public final MainActivity activity;

   public PlaybackErrorListener(MediaPlayer player, MainActivity activity) {
      this.player = player;
      this.activity = activity;
   }

   @Override
   public final boolean onError(MediaPlayer mp, int what, int extra) {
      try {
         player.release();
      } catch (Exception e) {
      }
      if (activity.mediaPlayer == player) {
         activity.mediaPlayer = null;
      }
      EventChannel.EventSink playbackEventSink = activity.audioEventSink;
      if (playbackEventSink != null) {
         playbackEventSink.success("error");
      }
      // Returning true marks the error as handled, so MediaPlayer does not also call its
      // completion listener.
      return true;
   }
}
