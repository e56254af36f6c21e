/*
 * Queues texts to announce and plays them one after another through VoicePlayer. Pushed messages
 * are announced by the app itself only while it is in the foreground (active); in the background
 * the notification listener announces what is posted. The queue lives on the dispatcher's own
 * thread.
 */
package voicecore;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayDeque;

public final class VoiceDispatcher {
  public static volatile boolean active;
  public static final Handler handler;
  public static final ArrayDeque<String[]> queue = new ArrayDeque<>();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final LruCache<String, Boolean> recent = new LruCache<>(64);
  private static boolean speaking;

  static {
    HandlerThread thread = new HandlerThread("employee-voice");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  private VoiceDispatcher() {}

  /** Announces a pushed title and content once per message id; replace drops what is queued or playing. */
  public static void dispatch(Context context, String title, String content, String msgId,
      int notificationId, String channelId, boolean replace) {
    if (!active || !PushPrefs.isServiceEnabled(context)) return;
    String head = PushPrefs.nonBlankOrNull(title);
    String body = PushPrefs.nonBlankOrNull(content);
    String text = head == null ? body : body == null ? head : head + "，" + body;
    if (text == null) return;
    String key = msgId != null && !msgId.isEmpty() ? msgId : notificationId + ":" + text;
    synchronized (recent) {
      if (recent.get(key) != null) return;
      recent.put(key, Boolean.TRUE);
    }
    announce(context, text, replace, "push");
  }

  public static void announce(Context context, String text, boolean replace, String mode) {
    handler.post(() -> {
      if (replace) {
        queue.clear();
        if (speaking) MAIN.post(() -> { if (mode.equals(VoicePlayer.currentMode)) VoicePlayer.stop(false, "replaced"); });
      }
      queue.add(new String[] {text, mode});
      next(context);
    });
  }

  private static void next(Context context) {
    String[] item = speaking ? null : queue.poll();
    if (item == null) return;
    speaking = true;
    MAIN.post(() -> VoicePlayer.play(context, item[0], false, item[1],
        (played, reason) -> handler.post(() -> {
          speaking = false;
          next(context);
        })));
  }
}
