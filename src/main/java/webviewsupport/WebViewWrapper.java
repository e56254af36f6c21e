/*
 * The view that the web view manager hands to React: a frame that holds one WebView.
 */
package webviewsupport;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebViewWrapper extends FrameLayout {
  private final WebView webView;

  public WebViewWrapper(Context context, WebView webView) {
    super(context);
    this.webView = webView;
    addView(webView);
  }

  public WebView getWebView() {
    return webView;
  }
}
