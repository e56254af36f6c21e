/* Stand-in for React Native's ThemedReactContext (host not served): a view's context, bound to the host's React context. */
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class ThemedReactContext extends ContextWrapper {
  private final ReactApplicationContext reactContext;

  public ThemedReactContext(ReactApplicationContext reactContext, Context base) {
    super(base);
    this.reactContext = reactContext;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    return reactContext.getNativeModule(type);
  }
}
