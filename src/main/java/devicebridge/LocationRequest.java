/*
 * One location lookup of the device module: listens for the first fix and answers its promise
 * once, with the fix, a failure map, or timeout when no fix came within the module's delay. The
 * module's main looper delivers fixes and runs the timeout; a timeout that fires after the answer
 * does nothing.
 */
package devicebridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.selsarix.mrPro.device.EmployeeDeviceModule;

public final class LocationRequest implements LocationListener {
  private final Promise promise;
  private final ReactContextBaseJavaModule module;
  private boolean done;
  public final Runnable timeoutTask = () -> complete(EmployeeDeviceModule.failure("timeout"));

  public LocationRequest(Promise promise, ReactContextBaseJavaModule module, String requestId) {
    this.promise = promise;
    this.module = module;
  }

  @Override
  public void onLocationChanged(Location location) {
    complete(EmployeeDeviceModule.position(location));
  }

  public void complete(WritableMap result) {
    if (done) return;
    done = true;
    ((LocationManager) module.getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE))
        .removeUpdates(this);
    promise.resolve(result);
  }
}
