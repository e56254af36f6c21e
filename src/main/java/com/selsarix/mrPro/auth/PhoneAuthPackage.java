/*
 * Registers PhoneAuthModule as the package's only native module and supplies no view managers;
 * each createNativeModules call builds a new module bound to the given context.
 */
package com.selsarix.mrPro.auth;

import com.facebook.react.ReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** 向 React Native 暴露 PhoneAuthModule 原生模块。 */
public final class PhoneAuthPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new PhoneAuthModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  /**
   * Returns null for every name; the module is supplied only through createNativeModules.
   */
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    return null;
  }
}
