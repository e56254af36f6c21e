/*
 * Binder the meituanM1 printer calls back when a commit ends: it stores the result code and
 * releases the waiting print job.
 */
package printersupport;

import android.os.Binder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;

public final class MeituanLatchCallback extends Binder {
  public static final String DESCRIPTOR = "com.meituan.pos.holygrail.sdk.printer.IPrinterCallback";
  public static final int TRANSACTION_RESULT = 1;

  private final int[] result;
  private final CountDownLatch latch;

  public MeituanLatchCallback(int[] result, CountDownLatch latch) {
    this.result = result;
    this.latch = latch;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    if (code != TRANSACTION_RESULT) {
      return false;
    }
    data.enforceInterface(DESCRIPTOR);
    result[0] = data.readInt();
    latch.countDown();
    return true;
  }
}
