/*
 * Gives each WebView this manager sets up an H5ResourceWebViewClient backed by one H5ResourceCache
 * in the cache directory's h5-public-bundles folder, shared by all views.
 */
package com.selsarix.mrPro.webview;

import h5cache.H5ResourceCache;
import h5cache.H5ResourceWebViewClient;

import webviewsupport.WebViewWrapper;

import com.facebook.react.uimanager.ThemedReactContext;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.File;

public final class EmployeeWebViewManager extends RNCWebViewManager {
  private static H5ResourceCache staticResources;

  @Override
  public void addEventEmitters(ThemedReactContext context, WebViewWrapper view) {
    H5ResourceCache resources = resources(context);
    view.getWebView().setWebViewClient(new H5ResourceWebViewClient(resources));
  }

  /**
   * Synchronized so concurrent first calls build one cache; later calls ignore their context and
   * return the same instance.
   */
  private static synchronized H5ResourceCache resources(ThemedReactContext context) {
    if (staticResources == null) {
      staticResources = new H5ResourceCache(new File(context.getCacheDir(), "h5-public-bundles"));
    }
    return staticResources;
  }
}
