/*
 * Stand-in for the meituanM1 built-in printer behind its service (a device): answers the printer
 * transactions, writes what would be printed to the printed list and reports each commit as done.
 */
package meituanprinter;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class MeituanPrinterDevice extends Binder {
  public final List<String> printed = new ArrayList<>();
  public boolean open;
  private final String sdkVersion;

  public MeituanPrinterDevice(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    data.enforceInterface(MeituanPrinter.DESCRIPTOR);
    reply.writeNoException();
    switch (code) {
      case 2: open = true; reply.writeInt(0); return true;
      case 1: printed.clear(); reply.writeInt(0); return true;
      case 14: printed.add("feed " + data.readInt()); return true;
      case MeituanPrinterProxy.TRANSACTION_PRINT_TEXT:
        printed.add(data.readInt() + " " + data.readInt() + " " + data.readString());
        return true;
      case MeituanPrinterProxy.TRANSACTION_CLOSE: open = false; return true;
      case MeituanPrinterProxy.TRANSACTION_SDK_VERSION: reply.writeString(sdkVersion); return true;
      case 15:
        Parcel message = Parcel.obtain();
        try {
          message.writeInterfaceToken("com.meituan.pos.holygrail.sdk.printer.IPrinterCallback");
          message.writeInt(open ? 0 : -1);
          data.readStrongBinder().transact(1, message, null, IBinder.FLAG_ONEWAY);
        }
        finally {
          message.recycle();
        }
        return true;
      default: return super.onTransact(code, data, reply, flags);
    }
  }
}
