/*
 * An SDK log that passes on to android.util.Log only the messages at or above its minimum level
 * (Log.VERBOSE 2 to Log.ERROR 6), so the SDK's chatter below it is dropped.
 */
package logging;

import android.util.Log;

import com.tencent.mm.opensdk.utils.ILog;

public final class QuietLog implements ILog {
  private final int minimum;

  public QuietLog(int minimum) {
    this.minimum = minimum;
  }

  private void log(int level, String tag, String message) {
    if (level >= minimum) Log.println(level, tag, String.valueOf(message));
  }

  @Override public void v(String tag, String message) { log(Log.VERBOSE, tag, message); }
  @Override public void d(String tag, String message) { log(Log.DEBUG, tag, message); }
  @Override public void i(String tag, String message) { log(Log.INFO, tag, message); }
  @Override public void w(String tag, String message) { log(Log.WARN, tag, message); }
  @Override public void e(String tag, String message) { log(Log.ERROR, tag, message); }
}
