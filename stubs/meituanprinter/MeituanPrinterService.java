/*
 * Stand-in for the meituanM1 POS SDK's service client (device service, not served): binds the
 * printer service and runs the SDK's timers on the main looper.
 */
package meituanprinter;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class MeituanPrinterService {
  public static final String ACTION = "com.meituan.pos.holygrail.sdk.printer.IPrinter";
  public static final String PACKAGE = "com.meituan.pos.holygrail";

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<Long, Runnable> timers = new HashMap<>();
  private long nextTimer;

  public boolean bind(Context context, ServiceConnection connection) {
    return context.bindService(new Intent(ACTION).setPackage(PACKAGE), connection, Context.BIND_AUTO_CREATE);
  }

  public synchronized long startTimer(long delayMillis, Runnable callback) {
    long id = ++nextTimer;
    Runnable timer = () -> {
      synchronized (this) {
        if (timers.remove(id) == null) return;
      }
      callback.run();
    };
    timers.put(id, timer);
    main.postDelayed(timer, delayMillis);
    return id;
  }

  public synchronized void cancelTimer(long id) {
    Runnable timer = timers.remove(id);
    if (timer != null) main.removeCallbacks(timer);
  }
}
