/* Stand-in for the sunmi printer service's client proxy: sends its calls as binder transactions. */
package sunmiservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class SunmiServiceProxy implements SunmiService {
  public static final int TRANSACTION_SET_FONT_SIZE = 40;
  public static final int TRANSACTION_SEND_RAW_DATA = 41;

  public final IBinder remote;

  public SunmiServiceProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  public void setFontSize(float size, IInterface callback) throws RemoteException {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(DESCRIPTOR);
    request.writeFloat(size);
    send(TRANSACTION_SET_FONT_SIZE, request, callback);
  }

  public void sendRawData(byte[] data, IInterface callback) throws RemoteException {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(DESCRIPTOR);
    request.writeByteArray(data);
    send(TRANSACTION_SEND_RAW_DATA, request, callback);
  }

  private void send(int code, Parcel request, IInterface callback) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      request.writeStrongInterface(callback);
      remote.transact(code, request, reply, 0);
      reply.readException();
    }
    finally {
      reply.recycle();
      request.recycle();
    }
  }
}
