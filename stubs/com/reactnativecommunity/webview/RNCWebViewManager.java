/*
 * Stand-in for react-native-webview's RNCWebViewManager (not served): makes the wrapped WebView
 * for each RNCWebView that React creates, and hands each page's file request to the registered
 * RNCWebViewModule.
 */
package com.reactnativecommunity.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import webviewsupport.WebViewWrapper;

public class RNCWebViewManager extends ViewManager<WebViewWrapper> {
  @Override
  public String getName() {
    return "RNCWebView";
  }

  @Override
  protected WebViewWrapper createViewInstance(ThemedReactContext context) {
    WebView webView = new WebView(context);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return context.getNativeModule(RNCWebViewModule.class).startPhotoPickerIntent(callback, params.getAcceptTypes(),
            params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE, params.isCaptureEnabled());
      }
    });
    return new WebViewWrapper(context, webView);
  }

  @Override
  public void addEventEmitters(ThemedReactContext context, WebViewWrapper view) {
    view.getWebView().setWebViewClient(new WebViewClient());
  }
}
