/*
 * Callback sent with each sunmi printer command; the service reports whether the command worked,
 * and any failure sets the shared error flag that the print job checks at its end.
 */
package printersupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SunmiBooleanCallback extends Binder implements IInterface {
  public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";
  public static final int TRANSACTION_RESULT = 1;

  private final AtomicBoolean hasError;

  public SunmiBooleanCallback(AtomicBoolean hasError) {
    this.hasError = hasError;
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
    if (data.readInt() == 0) {
      hasError.set(true);
    }
    return true;
  }
}
