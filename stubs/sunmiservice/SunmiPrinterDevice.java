/*
 * Stand-in for a sunmi printer behind its service (a device): answers the service's transactions,
 * writes what would be printed to the printed list and calls each callback back with success.
 */
package sunmiservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SunmiPrinterDevice extends Binder {
  private static final String CALLBACK = "woyou.aidlservice.jiuiv5.ICallback";

  public final List<String> printed = new ArrayList<>();
  private final String version;

  public SunmiPrinterDevice(String version) {
    this.version = version;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    data.enforceInterface(SunmiService.DESCRIPTOR);
    reply.writeNoException();
    switch (code) {
      case 7: reply.writeString(version); return true;
      case 33: reply.writeInt(1); return true;
      case 27: printed.clear(); return true;
      case 10: printed.add("feed " + data.readInt()); break;
      case 23: printed.add("cut"); break;
      case 12: printed.add("align " + data.readInt()); break;
      case 15: printed.add(data.readString()); break;
      case SunmiServiceProxy.TRANSACTION_SET_FONT_SIZE: printed.add("size " + data.readFloat()); break;
      case SunmiServiceProxy.TRANSACTION_SEND_RAW_DATA: printed.add("raw " + Arrays.toString(data.createByteArray())); break;
      case 17:
        printed.add("columns " + Arrays.toString(data.createStringArray()) + " "
          + Arrays.toString(data.createIntArray()) + " " + Arrays.toString(data.createIntArray()));
        break;
      case 38:
        data.readInt();
        answer(data.readStrongBinder(), 2, 0);
        return true;
      default: return super.onTransact(code, data, reply, flags);
    }
    answer(data.readStrongBinder(), 1, 1);
    return true;
  }

  private static void answer(IBinder callback, int code, int value) throws RemoteException {
    Parcel message = Parcel.obtain();
    try {
      message.writeInterfaceToken(CALLBACK);
      message.writeInt(value);
      callback.transact(code, message, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      message.recycle();
    }
  }
}
