/* Stand-in for React Native's NativeModule (host not served). */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
