/*
 * Speaks one announcement at a time through TextToSpeech, on the main thread. A known type
 * ("order", "cancel", ...) is spoken as its phrase and, while the ringer is not normal, only when
 * its silent playback is enabled; any other text is spoken as it is. currentMode names who is
 * playing ("foreground", "push", "notification"), and the caller's callback gets whether it was
 * played and why not.
 */
package voicecore;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Map;

public final class VoicePlayer {
  public interface Callback {
    void onDone(boolean played, String reason);
  }

  private static final Map<String, String> PHRASES = Map.of(
      "order", "您有新的预约订单", "cancel", "有预约已取消", "orderChange", "有预约已修改",
      "notice", "您有新的场馆通知", "arrange", "您有新的场馆安排", "complete", "场馆服务已完成",
      "timeout", "场馆服务已超时");
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  public static String currentMode;
  private static Callback current;
  private static TextToSpeech speech;
  private static boolean ready;
  private static String waiting;

  private VoicePlayer() {}

  public static void play(Context context, String type, boolean replace, String mode, Callback callback) {
    if (currentMode != null && !replace) {
      callback.onDone(false, "busy");
      return;
    }
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (PHRASES.containsKey(type) && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
        && !PushPrefs.isSilentPlaybackEnabled(context, type)) {
      callback.onDone(false, "silent");
      return;
    }
    stop(false, "replaced");
    currentMode = mode;
    current = callback;
    waiting = PHRASES.getOrDefault(type, type);
    if (speech == null) {
      speech = new TextToSpeech(context.getApplicationContext(), status -> {
        ready = status == TextToSpeech.SUCCESS;
        if (!ready) stop(false, "tts_unavailable");
        else if (waiting != null) speak();
      });
      speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) {}
        @Override public void onDone(String utteranceId) { MAIN.post(() -> stop(true, null)); }
        @Override public void onError(String utteranceId) { MAIN.post(() -> stop(false, "error")); }
      });
    } else if (ready) {
      speak();
    }
  }

  private static void speak() {
    Bundle params = new Bundle();
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
    speech.speak(waiting, TextToSpeech.QUEUE_FLUSH, params, "employee_voice");
    waiting = null;
  }

  /** Ends the current announcement, if any, and tells its caller. */
  public static void stop(boolean played, String reason) {
    Callback callback = current;
    if (callback == null) return;
    current = null;
    currentMode = null;
    waiting = null;
    if (!played && speech != null) speech.stop();
    callback.onDone(played, reason);
  }
}
