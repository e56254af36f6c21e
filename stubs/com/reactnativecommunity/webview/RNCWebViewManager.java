/*
 * Stand-in for react-native-webview's RNCWebViewManager (not served): makes the wrapped WebView
 * for each RNCWebView that React creates.
 */
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import S7.WebViewWrapper;

public class RNCWebViewManager extends ViewManager<WebViewWrapper> {
  @Override
  public String getName() {
    return "RNCWebView";
  }

  @Override
  protected WebViewWrapper createViewInstance(ThemedReactContext context) {
    return new WebViewWrapper(context, new WebView(context));
  }

  @Override
  public void addEventEmitters(ThemedReactContext context, WebViewWrapper view) {
    view.getWebView().setWebViewClient(new WebViewClient());
  }
}
