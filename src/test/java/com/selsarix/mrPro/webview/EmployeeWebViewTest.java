package com.selsarix.mrPro.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.ThemedReactContext;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.sun.net.httpserver.HttpServer;

import androidx.core.content.FileProvider;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import webviewsupport.WebViewWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EmployeeWebViewTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A web view made by the registered view manager, as React makes one on the given context. */
  private WebView webView(Context base) {
    return ((WebViewWrapper) application.getViewManagers().get(0)
        .createView(new ThemedReactContext(application.getReactContext(), base))).getWebView();
  }

  @Test
  public void registeredWebViewServesBundleFilesFromTheH5Cache() throws Exception {
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("js", "text/javascript");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
    AtomicInteger fetches = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      fetches.incrementAndGet();
      byte[] body = "let shop = 1;".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    WebView webView = webView(application);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    try {
      assertEquals("text/javascript", client.shouldInterceptRequest(webView, get(base + "/app.js")).getMimeType());
      assertNull(client.shouldInterceptRequest(webView, get(base + "/index.html")));
    }
    finally {
      server.stop(0);
    }
    byte[] cached = client.shouldInterceptRequest(webView, get(base + "/app.js")).getData().readAllBytes();
    assertEquals("let shop = 1;", new String(cached, StandardCharsets.UTF_8));
    assertEquals(1, fetches.get());
  }

  /** Asks the registered web view for files as a page's file input does, and returns the chooser it opens. */
  private ShadowActivity.IntentForResult fileInput(MainActivity activity, String accept, List<Uri[]> answers) {
    WebView webView = webView(activity);
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {accept}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return null; }
        }));
    shadowOf(Looper.getMainLooper()).idle();
    if (accept.startsWith("image/")) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    return chooser;
  }

  @Test
  public void pageFileInputGetsThePickedImageOrNullWhenNothingIsPicked() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<Uri[]> answers = new java.util.ArrayList<>();
    Uri photo = Uri.parse("content://media/external/images/media/5");
    shadowOf(activity).receiveResult(fileInput(activity, "image/png, .jpg", answers).intent, Activity.RESULT_OK, new Intent().setData(photo));
    shadowOf(activity).receiveResult(fileInput(activity, "image/*", answers).intent, Activity.RESULT_CANCELED, null);
    assertArrayEquals(new Uri[] {photo}, answers.get(0));
    assertNull(answers.get(1));
  }

  @Test
  public void nonImagePickIsAnsweredWithItsUri() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<Uri[]> answers = new java.util.ArrayList<>();
    ShadowActivity.IntentForResult chooser = fileInput(activity, "application/pdf", answers);
    Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/12");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
    assertArrayEquals(new Uri[] {document}, answers.get(0));
  }

  @Test
  public void cameraCaptureAsksPermissionThenReturnsTheProviderUri() throws Exception {
    // FileProvider keeps each authority's roots in a static map, which still holds an earlier
    // test's cache folder.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    EmployeeHtmlWebViewModule module = Modules.of(EmployeeHtmlWebViewModule.class);
    List<Uri[]> answers = new java.util.ArrayList<>();
    module.startPhotoPickerIntent(answers::add, new String[] {"image/*"}, false, true);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The permission prompt itself may be recorded as a started activity first.
    if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
      capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    }
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.selsarix.mrPro.html-images", output.getAuthority());
    try (FileOutputStream photo = new FileOutputStream(
        new java.io.File(application.getCacheDir(), "webview-images/" + output.getLastPathSegment()))) {
      photo.write(1);
    }
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, answers.get(0));
  }
}
