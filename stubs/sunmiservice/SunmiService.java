/* Stand-in for the sunmi printer service's binder interface (a device service, not served). */
package sunmiservice;

import android.os.IBinder;
import android.os.IInterface;

public interface SunmiService extends IInterface {
  String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

  abstract class Stub {
    public static SunmiService asInterface(IBinder binder) {
      return binder == null ? null : new SunmiServiceProxy(binder);
    }
  }
}
