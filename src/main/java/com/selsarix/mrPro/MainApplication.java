/*
 * The application: owns the React context that every native module of MainPackage is bound to, and
 * the modules that the package created for it.
 */
package com.selsarix.mrPro;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public final class MainApplication extends Application {
  private ReactApplicationContext reactContext;
  private List<NativeModule> modules;

  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(this);
      modules = new MainPackage().createNativeModules(reactContext);
    }
    return reactContext;
  }

  public List<NativeModule> getModules() {
    getReactContext();
    return modules;
  }
}
