/*
 * Stand-in for react-native-webview's RNCWebViewModule (not served): its file chooser opens the
 * system picker for the accepted types and answers the page's callback with what comes back.
 */
package com.reactnativecommunity.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNCWebViewModule extends ReactContextBaseJavaModule {
  private static final int FILE_RESULT = 3;
  private ValueCallback<Uri[]> chooserCallback;

  public RNCWebViewModule(ReactApplicationContext context) {
    super(context);
    context.addActivityEventListener((activity, requestCode, resultCode, data) -> {
      if (requestCode != FILE_RESULT || chooserCallback == null) return;
      ClipData clip = data == null ? null : data.getClipData();
      Uri[] result = null;
      if (resultCode == Activity.RESULT_OK && clip != null) {
        result = new Uri[clip.getItemCount()];
        for (int index = 0; index < result.length; index++) result[index] = clip.getItemAt(index).getUri();
      } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
        result = new Uri[] {data.getData()};
      }
      chooserCallback.onReceiveValue(result);
      chooserCallback = null;
    });
  }

  @Override
  public String getName() {
    return "RNCWebViewModule";
  }

  public boolean startPhotoPickerIntent(ValueCallback<Uri[]> callback, String[] mimeTypes,
      boolean allowMultiple, boolean allowCameraCapture) {
    Activity activity = getCurrentActivity();
    if (activity == null) return false;
    chooserCallback = callback;
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
    activity.startActivityForResult(Intent.createChooser(intent, null), FILE_RESULT);
    return true;
  }
}
