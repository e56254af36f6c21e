/* Stand-in for React Native's LifecycleEventListener (host not served). */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
