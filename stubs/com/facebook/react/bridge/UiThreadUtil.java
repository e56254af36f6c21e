/* Stand-in for React Native's UiThreadUtil (host not served). */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  public static void runOnUiThread(Runnable runnable) {
    MAIN.post(runnable);
  }
}
