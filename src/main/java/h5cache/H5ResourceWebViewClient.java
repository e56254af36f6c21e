/*
 * WebView client that answers the page's GET requests for public files from the H5 resource cache.
 */
package h5cache;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class H5ResourceWebViewClient extends WebViewClient {
  private final H5ResourceCache cache;

  public H5ResourceWebViewClient(H5ResourceCache cache) {
    this.cache = cache;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    return "GET".equals(request.getMethod()) ? cache.open(request.getUrl()) : null;
  }
}
