/*
 * Stand-in for the gateway sign-in SDK's AuthUIConfig (sign-in service, not served). The page it
 * styles is drawn by the SDK, so the stand-in keeps only the settings the helper makes.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public final class AuthUIConfig {
  public final Map<String, Object> settings = new HashMap<>();

  public static final class Builder {
    private final AuthUIConfig config = new AuthUIConfig();

    private Builder set(String name, Object value) { config.settings.put(name, value); return this; }

    public Builder setDialogBottom(boolean value) { return set("dialogBottom", value); }
    public Builder setDialogHeight(int value) { return set("dialogHeight", value); }
    public Builder setDialogWidth(int value) { return set("dialogWidth", value); }
    public Builder setNavColor(int value) { return set("navColor", value); }
    public Builder setNavReturnHidden(boolean value) { return set("navReturnHidden", value); }
    public Builder setNavText(String value) { return set("navText", value); }
    public Builder setSwitchAccHidden(boolean value) { return set("switchAccHidden", value); }
    public Builder setLogoHidden(boolean value) { return set("logoHidden", value); }
    public Builder setSloganHidden(boolean value) { return set("sloganHidden", value); }
    public Builder setLogBtnToastHidden(boolean value) { return set("logBtnToastHidden", value); }
    public Builder setNumberSizeDp(int value) { return set("numberSizeDp", value); }
    public Builder setNumberColor(int value) { return set("numberColor", value); }
    public Builder setNumFieldOffsetY(int value) { return set("numFieldOffsetY", value); }
    public Builder setLogBtnText(String value) { return set("logBtnText", value); }
    public Builder setLogBtnTextColor(int value) { return set("logBtnTextColor", value); }
    public Builder setLogBtnTextSizeDp(int value) { return set("logBtnTextSizeDp", value); }
    public Builder setLogBtnHeight(int value) { return set("logBtnHeight", value); }
    public Builder setLogBtnMarginLeftAndRight(int value) { return set("logBtnMargin", value); }
    public Builder setLogBtnBackgroundDrawable(Drawable value) { return set("logBtnBackground", value); }
    public Builder setLogBtnOffsetY(int value) { return set("logBtnOffsetY", value); }
    public Builder setPrivacyState(boolean value) { return set("privacyState", value); }
    public Builder setCheckboxHidden(boolean value) { return set("checkboxHidden", value); }
    public Builder setAppPrivacyColor(int base, int link) { return set("appPrivacyColor", new int[] {base, link}); }
    public Builder setPageBackgroundPath(String value) { return set("pageBackgroundPath", value); }
    public Builder setScreenOrientation(int value) { return set("screenOrientation", value); }
    public AuthUIConfig create() { return config; }
  }
}
