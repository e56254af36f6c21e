package com.selsarix.mrPro;

import com.facebook.react.bridge.NativeModule;

import org.robolectric.RuntimeEnvironment;

/** The native modules that the app registered, for the tests. */
public final class Modules {
  private Modules() {}

  public static <T extends NativeModule> T of(Class<T> type) {
    T module = ((MainApplication) RuntimeEnvironment.getApplication()).getReactContext().getNativeModule(type);
    if (module == null) throw new AssertionError(type.getSimpleName() + " is not registered");
    return module;
  }
}
