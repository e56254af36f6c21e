/*
 * One location lookup of the device module: listens for the first fix and answers its promise
 * once, with the fix, a failure map, or timeout when no fix came within the module's delay. The
 * module's main looper delivers fixes and runs the timeout.
 */
package devicebridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;

public final class LocationRequest implements LocationListener {
  private final Promise promise;
  private final ReactContextBaseJavaModule module;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean done;
  public final Runnable timeoutTask = () -> complete(result(false, null, "timeout"));

  public LocationRequest(Promise promise, ReactContextBaseJavaModule module, String requestId) {
    this.promise = promise;
    this.module = module;
  }

  @Override
  public void onLocationChanged(Location location) {
    complete(result(true, location, null));
  }

  public void complete(WritableMap result) {
    if (done) return;
    done = true;
    main.removeCallbacks(timeoutTask);
    ((LocationManager) module.getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE))
        .removeUpdates(this);
    promise.resolve(result);
  }

  private static WritableMap result(boolean success, Location location, String reason) {
    WritableMap result = Arguments.createMap();
    result.putBoolean("success", success);
    result.putDouble("latitude", success ? location.getLatitude() : 0);
    result.putDouble("longitude", success ? location.getLongitude() : 0);
    result.putDouble("accuracy", success ? location.getAccuracy() : 0);
    if (success) {
      result.putDouble("timestamp", location.getTime());
      result.putDouble("ageMs", Math.max(0, System.currentTimeMillis() - location.getTime()));
      result.putString("address", "");
    }
    else {
      result.putString("reason", reason);
    }
    return result;
  }
}
