package com.selsarix.mrPro;

import com.facebook.react.bridge.NativeModule;

import org.robolectric.RuntimeEnvironment;

/** The native modules that the app registered, for the tests. */
public final class Modules {
  private Modules() {}

  public static <T extends NativeModule> T of(Class<T> type) {
    for (NativeModule module : ((MainApplication) RuntimeEnvironment.getApplication()).getModules()) {
      if (type.isInstance(module)) return type.cast(module);
    }
    throw new AssertionError(type.getSimpleName() + " is not registered");
  }
}
