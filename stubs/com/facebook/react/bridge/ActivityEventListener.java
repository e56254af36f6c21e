/* Stand-in for React Native's ActivityEventListener (host not served). */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  default void onNewIntent(Intent intent) {}
}
