/*
 * Stand-in for the gateway sign-in SDK's PhoneNumberAuthHelper (sign-in service, not served; no
 * carrier gateway is reached). getLoginToken "shows" the sign-in page and reports code 600001;
 * the person on that page is played by pressLogin, which reports code 600000 with a newly made
 * token, by pressBack, which reports 700000, and by clicking the views the app registered.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneNumberAuthHelper {
  private static PhoneNumberAuthHelper instance;
  private TokenResultListener listener;
  private AuthUIConfig uiConfig;
  private boolean pageShown;
  public final Map<String, AuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (instance == null) instance = new PhoneNumberAuthHelper();
    instance.listener = listener;
    return instance;
  }

  /** The helper whose page is shown now, or null. */
  public static synchronized PhoneNumberAuthHelper shownPage() {
    return instance != null && instance.pageShown ? instance : null;
  }

  public static final class Reporter {
    public void setLoggerEnable(boolean enabled) {}
  }

  public Reporter getReporter() { return new Reporter(); }
  public void setAuthSDKInfo(String secret) {}
  public void setAuthListener(TokenResultListener listener) { this.listener = listener; }
  public void setAuthUIConfig(AuthUIConfig config) { this.uiConfig = config; }
  public AuthUIConfig getAuthUIConfig() { return uiConfig; }
  public void addAuthRegistViewConfig(String key, AuthRegisterViewConfig config) { registeredViews.put(key, config); }
  public void removeAuthRegisterViewConfig() { registeredViews.clear(); }
  public void expandAuthPageCheckedScope(boolean expand) {}
  public void keepAllPageHideNavigationBar() {}
  public void quitLoginPage() { pageShown = false; }

  public void getLoginToken(Context context, int timeoutMs) {
    pageShown = true;
    if (listener != null) listener.onTokenSuccess(result("600001", null));
  }

  public void pressLogin() {
    if (pageShown && listener != null) listener.onTokenSuccess(result("600000", UUID.randomUUID().toString()));
  }

  public void pressBack() {
    if (!pageShown) return;
    pageShown = false;
    if (listener != null) listener.onTokenFailed(result("700000", null));
  }

  private static String result(String code, String token) {
    try {
      JSONObject object = new JSONObject().put("code", code);
      if (token != null) object.put("token", token);
      return object.toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
