/* Stand-in for React Native's ReactContextBaseJavaModule (host not served). */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule() {
    this(null);
  }

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  @Override
  public void invalidate() {}

  protected final Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }
}
