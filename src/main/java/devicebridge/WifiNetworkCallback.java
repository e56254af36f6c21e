/*
 * Watches Wi-Fi networks for the device module and tells JavaScript, through the
 * EmployeeWifiConnectionChanged event, when Wi-Fi connects or is lost.
 */
package devicebridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
  private final ReactContextBaseJavaModule module;

  public WifiNetworkCallback(ReactContextBaseJavaModule module) {
    this.module = module;
  }

  @Override
  public void onAvailable(Network network) {
    emit(true);
  }

  @Override
  public void onLost(Network network) {
    emit(false);
  }

  private void emit(boolean connected) {
    WritableMap event = Arguments.createMap();
    event.putBoolean("connected", connected);
    module.getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("EmployeeWifiConnectionChanged", event);
  }
}
