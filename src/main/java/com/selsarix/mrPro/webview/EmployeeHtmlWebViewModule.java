/*
 * Replaces the WebView file chooser for requests that accept only images with its own picker
 * offering camera capture or a gallery pick, and passes every other request to the parent module.
 * Each request keeps its ValueCallback in pending, and a request arriving while another is open is
 * answered with null at once. The camera path may first ask the activity for camera permission,
 * then writes the capture to a temporary cache file exposed through a FileProvider URI. Camera and
 * gallery results both return through onActivityResult under IMAGE_RESULT, and every exit,
 * including host destroy and invalidate, goes through finish, so the callback is answered once.
 */
package com.selsarix.mrPro.webview;

import permissions.PermissionRequester;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.reactnativecommunity.webview.RNCWebViewModule;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class EmployeeHtmlWebViewModule extends RNCWebViewModule
    implements ActivityEventListener, LifecycleEventListener {
  private static final int IMAGE_RESULT = 7814;
  private static final int CAMERA_PERMISSION = 7813;
  private final ReactApplicationContext context;
  /**
   * The page's callback for the open request; while it is non-null, new requests are refused.
   */
  private ValueCallback<Uri[]> pending;
  private AlertDialog dialog;
  /**
   * Set only while a camera capture is in flight; onActivityResult uses a non-null cameraUri to
   * tell a camera result from a gallery result.
   */
  private File cameraFile;
  private Uri cameraUri;
  /**
   * Set by invalidate so new requests and late permission results are refused.
   */
  private boolean invalidated;
  private boolean multiple;

  public EmployeeHtmlWebViewModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
    context.addActivityEventListener(this);
    context.addLifecycleEventListener(this);
  }

  public static boolean isImageOnly(String[] values) {
    if (values == null || values.length == 0) return false;
    boolean hasImage = false;
    for (String value : values) {
      if (value == null) continue;
      for (String item : value.split(",")) {
        String normalized = item.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) continue;
        if (!normalized.startsWith("image/") && !normalized.matches("\\.(jpg|jpeg|png|gif|webp|heic|heif|bmp)")) {
          return false;
        }
        hasImage = true;
      }
    }
    return hasImage;
  }

  @Override
  public boolean startPhotoPickerIntent(ValueCallback<Uri[]> callback, String[] mimeTypes,
      boolean allowMultiple, boolean allowCameraCapture) {
    Log.i("EmployeeHtmlPicker", "request multiple=" + allowMultiple + " capture=" + allowCameraCapture
        + " imageOnly=" + isImageOnly(mimeTypes));
    // Any non-image accept type falls back to the parent's chooser.
    if (!isImageOnly(mimeTypes)) {
      return super.startPhotoPickerIntent(callback, mimeTypes, allowMultiple, allowCameraCapture);
    }
    // The dialog is built on the UI thread; returning true tells the WebView the request was
    // taken, with the answer arriving later through the callback.
    UiThreadUtil.runOnUiThread(
        () -> showPhotoPicker(callback, allowMultiple, allowCameraCapture));
    return true;
  }

  private void showPhotoPicker(
      ValueCallback<Uri[]> callback,
      boolean allowMultiple,
      boolean allowCameraCapture) {
    Activity activity = getCurrentActivity();
    // Refuses with null without touching pending, so an already open request keeps its own
    // callback.
    if (invalidated || pending != null || activity == null || activity.isFinishing()) {
      callback.onReceiveValue(null);
      return;
    }
    pending = callback;
    multiple = allowMultiple;

    // A capture hint skips the dialog and goes straight to the camera.
    if (allowCameraCapture) {
      requestCamera(activity);
      return;
    }

    dialog = new AlertDialog.Builder(activity)
        .setTitle("选择图片")
        .setItems(new String[] { "拍摄", "从相册选择" }, (di, index) -> {
          // The item click already closes the dialog, so the field is cleared before moving on.
          dialog = null;
          if (index == 0) requestCamera(activity);
          else openLibrary(activity);
        })
        .setNegativeButton("取消", (di, index) -> finish(null))
        .setOnCancelListener(di -> finish(null))
        .create();
    dialog.show();
  }

  private void requestCamera(Activity activity) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      openCamera(activity);
      return;
    }
    // Without an activity that can request permissions, the request ends with null and a toast.
    if (!(activity instanceof PermissionRequester)) {
      fail("当前无法申请相机权限，请重试");
      return;
    }
    // Captures the current request so the permission result can tell whether it is still the one
    // that asked.
    ValueCallback<Uri[]> callback = pending;
    ((PermissionRequester) activity).requestPermissions(
        new String[] { Manifest.permission.CAMERA },
        CAMERA_PERMISSION,
        (code, permissions, results) -> {
          // Results for other request codes are not handled here.
          if (code != CAMERA_PERMISSION) return false;
          // Ignore results that belong to a request which has already been replaced or torn down.
          if (pending != callback || invalidated) return true;
          if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // The activity is read again because the one that asked may have gone while the
            // permission prompt was shown.
            Activity current = getCurrentActivity();
            if (current == null || current.isFinishing()) finish(null);
            else openCamera(current);
          } else {
            fail("未获得相机权限，可从相册选择图片");
          }
          return true;
        });
  }

  private void openLibrary(Activity activity) {
    // EXTRA_ALLOW_MULTIPLE follows the request, but onActivityResult still caps how many URIs are
    // kept.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
        .setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    try {
      // A RuntimeException, such as no app handling the intent, ends the request with null and a
      // toast.
      activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), IMAGE_RESULT);
    } catch (RuntimeException e) {
      fail("无法打开相册，请稍后重试");
    }
  }

  private void openCamera(Activity activity) {
    try {
      File directory = new File(context.getCacheDir(), "webview-images");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache unavailable");
      // Remove captures older than one day.
      File[] old = directory.listFiles();
      // 86,400,000 ms is 24 hours.
      if (old != null) for (File file : old) if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
      // The file stays empty until the camera app writes to it, which onActivityResult checks
      // through its length.
      cameraFile = File.createTempFile("capture-", ".jpg", directory);
      // getUriForFile throws when the authority or directory is not configured for a provider;
      // that lands in the catch below.
      cameraUri = FileProvider.getUriForFile(context, context.getPackageName() + ".html-images", cameraFile);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Putting the URI in ClipData lets the read and write grant flags reach the camera app for
      // the output URI.
      intent.setClipData(ClipData.newRawUri("image", cameraUri));
      activity.startActivityForResult(intent, IMAGE_RESULT);
    } catch (IOException | RuntimeException e) {
      fail("无法打开相机，请稍后重试");
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != IMAGE_RESULT || pending == null) return;
    if (resultCode != Activity.RESULT_OK) {
      finish(null);
      return;
    }
    if (cameraUri != null) {
      // Only a non-empty capture counts: a camera that returns OK without writing leaves length 0
      // and yields null.
      finish(cameraFile != null && cameraFile.length() > 0 ? new Uri[] { cameraUri } : null);
      return;
    }
    LinkedHashSet<Uri> uris = new LinkedHashSet<>();
    // The LinkedHashSet drops duplicate URIs and keeps pick order; at most 9 are kept with
    // multiple, otherwise 1.
    int maximum = multiple ? 9 : 1;
    ClipData clipData = data == null ? null : data.getClipData();
    if (clipData != null) {
      for (int index = 0; index < clipData.getItemCount() && uris.size() < maximum; index++) {
        Uri uri = clipData.getItemAt(index).getUri();
        if (uri != null) uris.add(uri);
      }
    }
    // Single picks usually come in getData, so it is used only when ClipData gave nothing.
    if (uris.isEmpty() && data != null && data.getData() != null) uris.add(data.getData());
    finish(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
  }

  @Override public void onNewIntent(Intent intent) {}
  @Override public void onHostResume() {}
  @Override public void onHostPause() {}
  /**
   * Host destroy cancels any open request with null.
   */
  @Override public void onHostDestroy() { finish(null); }

  @Override
  public void invalidate() {
    // Set before posting so permission results and new requests arriving before the posted finish
    // are refused.
    invalidated = true;
    UiThreadUtil.runOnUiThread(this::finishFromInvalidate);
    context.removeActivityEventListener(this);
    context.removeLifecycleEventListener(this);
    super.invalidate();
  }

  private void finishFromInvalidate() {
    finish(null);
  }

  private void fail(String message) {
    finish(null);
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Clears pending before anything else, so later calls find no callback and the page is answered
   * once; the capture file is deleted only when no result is delivered.
   */
  private void finish(Uri[] result) {
    ValueCallback<Uri[]> callback = pending;
    pending = null;
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    File pendingCameraFile = cameraFile;
    if (pendingCameraFile != null && result == null) pendingCameraFile.delete();
    cameraFile = null;
    cameraUri = null;
    if (callback != null) callback.onReceiveValue(result);
  }
}
