/*
 * The application: owns the React context that every native module is bound to, and
 * the modules and view managers that its packages created for it.
 */
package com.selsarix.mrPro;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.selsarix.mrPro.auth.PhoneAuthPackage;

import java.util.ArrayList;
import java.util.List;

public final class MainApplication extends Application {
  private ReactApplicationContext reactContext;
  private List<NativeModule> modules;
  private List<ViewManager> viewManagers;

  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(this);
      MainPackage mainPackage = new MainPackage();
      modules = new ArrayList<>(mainPackage.createNativeModules(reactContext));
      modules.addAll(new PhoneAuthPackage().createNativeModules(reactContext));
      reactContext.registerNativeModules(modules);
      viewManagers = mainPackage.createViewManagers(reactContext);
    }
    return reactContext;
  }

  public List<NativeModule> getModules() {
    getReactContext();
    return modules;
  }

  public List<ViewManager> getViewManagers() {
    getReactContext();
    return viewManagers;
  }
}
