/* Stand-in for the gateway sign-in SDK's AuthRegisterViewConfig: a view that the app adds to the sign-in page (sign-in service, not served). */
package com.mobile.auth.gatewayauth;

import android.view.View;

public final class AuthRegisterViewConfig {
  public View view;
  public int rootViewId;

  public static final class Builder {
    private final AuthRegisterViewConfig config = new AuthRegisterViewConfig();

    public Builder setView(View view) { config.view = view; return this; }
    public Builder setRootViewId(int id) { config.rootViewId = id; return this; }
    public AuthRegisterViewConfig build() { return config; }
  }
}
