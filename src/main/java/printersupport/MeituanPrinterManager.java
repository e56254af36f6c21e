/*
 * Holds the connection to the meituanM1 printer service. probe binds once and waits until the
 * service connects or the three-second bind timer runs out; a lost connection runs onLost, so the
 * printing module can stop a running job. The module's invalidate resets the fields under lock.
 */
package printersupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

import meituanprinter.MeituanPrinter;
import meituanprinter.MeituanPrinterProxy;
import meituanprinter.MeituanPrinterService;

public final class MeituanPrinterManager {
  public final Object lock = new Object();
  public final MeituanPrinterService service = new MeituanPrinterService();
  public boolean connected;
  public boolean opened;
  public boolean closed;
  public long timerId;
  public CountDownLatch ready = new CountDownLatch(1);
  public IBinder holder;
  public ServiceConnection pending;
  public Runnable pendingCallback;

  private final Context context;
  private final Runnable onLost;

  public MeituanPrinterManager(Context context, Runnable onLost) {
    this.context = context;
    this.onLost = onLost;
  }

  public MeituanProbeResult probe() throws InterruptedException, RemoteException {
    CountDownLatch wait;
    synchronized (lock) {
      if (!connected && !opened && !closed) {
        bind();
      }
      wait = ready;
    }
    wait.await();
    MeituanPrinter printer = getPrinter();
    return printer == null
      ? new MeituanProbeResult(false, null)
      : new MeituanProbeResult(true, ((MeituanPrinterProxy) printer).getSdkVersion());
  }

  public MeituanPrinter getPrinter() {
    synchronized (lock) {
      return connected && holder != null && holder.isBinderAlive() ? new MeituanPrinterProxy(holder) : null;
    }
  }

  private void bind() {
    CountDownLatch latch = new CountDownLatch(1);
    ready = latch;
    pendingCallback = latch::countDown;
    pending = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (lock) {
          if (pending != this) return;
          holder = service;
          connected = true;
          latch.countDown();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        synchronized (lock) {
          if (pending != this) return;
          holder = null;
          connected = false;
        }
        onLost.run();
      }
    };
    opened = service.bind(context, pending);
    if (opened) {
      timerId = service.startTimer(3000L, pendingCallback);
    }
    else {
      try {
        context.unbindService(pending);
      }
      catch (RuntimeException ignored) {}
      pending = null;
      pendingCallback = null;
      latch.countDown();
    }
  }
}
