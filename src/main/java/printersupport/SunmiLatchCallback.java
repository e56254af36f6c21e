/*
 * Completion callback of a sunmi print transaction: it stores the result code the service reports
 * and releases the waiting print job.
 */
package printersupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;

public final class SunmiLatchCallback extends Binder implements IInterface {
  public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";
  public static final int TRANSACTION_RESULT = 2;

  private final int[] result;
  private final CountDownLatch latch;

  public SunmiLatchCallback(int[] result, CountDownLatch latch) {
    this.result = result;
    this.latch = latch;
  }

  @Override
  public IBinder asBinder() {
    return this;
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
