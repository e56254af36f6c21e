/* Stand-in for the meituanM1 POS SDK's printer proxy: sends its calls as binder transactions. */
package meituanprinter;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MeituanPrinterProxy implements MeituanPrinter {
  public static final int TRANSACTION_PRINT_TEXT = 13;
  public static final int TRANSACTION_CLOSE = 16;
  public static final int TRANSACTION_SDK_VERSION = 20;

  public final IBinder remote;

  public MeituanPrinterProxy(IBinder remote) {
    this.remote = remote;
  }

  public void printText(int align, int size, String text) throws RemoteException {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(DESCRIPTOR);
    request.writeInt(align);
    request.writeInt(size);
    request.writeString(text);
    call(TRANSACTION_PRINT_TEXT, request).recycle();
  }

  public void close() throws RemoteException {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(DESCRIPTOR);
    call(TRANSACTION_CLOSE, request).recycle();
  }

  public String getSdkVersion() throws RemoteException {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(DESCRIPTOR);
    Parcel reply = call(TRANSACTION_SDK_VERSION, request);
    try {
      return reply.readString();
    }
    finally {
      reply.recycle();
    }
  }

  private Parcel call(int code, Parcel request) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, request, reply, 0);
      reply.readException();
      return reply;
    }
    catch (RuntimeException | RemoteException error) {
      reply.recycle();
      throw error;
    }
    finally {
      request.recycle();
    }
  }
}
