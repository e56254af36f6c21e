/* Stand-in for React Native's WritableArray (host not served). */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap value);
}
