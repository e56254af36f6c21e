/*
 * Runs a one-tap phone-number login through the gateway-auth SDK. oneKeyLogin creates the SDK
 * instance with a listener that turns raw token results into Callback calls, styles the
 * authorization page, registers extra clickable views, and only then requests the token. Each
 * terminal outcome is reported only after completeOnce returns true, whether it comes from the SDK
 * listener or from a click on a registered view. So if the caller's completeOnce returns true
 * once, it receives at most one success or error per session. The SDK object lives in mAuthHelper,
 * which the configuration helpers, the click handlers and dispose all share.
 */
package com.selsarix.mrPro.auth;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneAuthHelper {

    /**
     * Contract with the caller. opened reports that the page is shown, while success and error are
     * terminal. completeOnce is asked before every terminal report, and a false answer suppresses
     * that report.
     */
    public interface Callback {
        void opened();
        void success(String accessToken);
        void error(String code, String msg, Object data);
        boolean completeOnce();
    }

    /**
     * SDK instance for the current session. oneKeyLogin sets it, dispose clears it, and the
     * configuration helpers and click handlers dereference it.
     */
    private PhoneNumberAuthHelper mAuthHelper;

    public void oneKeyLogin(final Activity activity, final Callback result) {
        // The listener receives JSON strings. Each is parsed into a TokenRet, and its code picks
        // which Callback method runs.
        mAuthHelper = PhoneNumberAuthHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String token) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(token);
                    // 600001: 授权页已拉起；600000: 获取token成功
                    if ("600001".equals(tokenRet.getCode())) {
                        result.opened();
                    } else if ("600000".equals(tokenRet.getCode())) {
                        // completeOnce is consumed only for the token code, so the page-shown code
                        // can arrive first without blocking the later result. A null or empty
                        // token still ends the session, as an error. Codes other than the two
                        // checked here are ignored and leave completeOnce untouched.
                        if (!result.completeOnce()) return;
                        String accessToken = tokenRet.getToken();
                        if (accessToken == null || accessToken.isEmpty()) {
                            result.error("EMPTY_TOKEN", "号码授权未完成", null);
                        } else {
                            result.success(accessToken);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure also counts as the terminal outcome, but only if nothing
                    // else has finished first.
                    if (result.completeOnce()) {
                        result.error("PARSE_ERROR", "号码授权结果异常，请重试", null);
                    }
                }
            }

            @Override
            public void onTokenFailed(String msg) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(msg);
                    String code = tokenRet.getCode();
                    // completeOnce is checked after parsing, so a JSON failure falls to the catch,
                    // which makes its own single check; only one of the two can report.
                    if (!result.completeOnce()) return;
                    // 700000: 用户取消；700001: 用户切换其他登录方式；其余错误码原样返回
                    if ("700000".equals(code)) {
                        result.error("USER_CANCEL", "号码授权未完成（" + tokenRet.getCode() + "），请重试或使用验证码登录", null);
                    } else if ("700001".equals(code)) {
                        result.error("SWITCH_NUMBER", "号码授权未完成（" + tokenRet.getCode() + "），请重试或使用验证码登录", null);
                    } else {
                        result.error(code, "号码授权未完成（" + tokenRet.getCode() + "），请重试或使用验证码登录", null);
                    }
                } catch (Exception e) {
                    if (result.completeOnce()) {
                        result.error("AUTH_FAILED", "号码授权失败，请使用验证码登录", null);
                    }
                }
            }
        });

        mAuthHelper.getReporter().setLoggerEnable(false);
        mAuthHelper.setAuthSDKInfo("YOUR_AUTH_SDK_SECRET");
        // Starts from an empty set of registered views before configAuthUI adds its own three
        // under fixed keys.
        mAuthHelper.removeAuthRegisterViewConfig();
        configAuthUI(activity, result);
        mAuthHelper.expandAuthPageCheckedScope(true);
        mAuthHelper.keepAllPageHideNavigationBar();
        // Issued last, so the listener, the UI config and the registered views are all in place
        // when the request starts; 5000 is the timeout value handed to the SDK.
        mAuthHelper.getLoginToken(activity, 5000);
    }

    /**
     * 关闭授权页，移除回调与自定义视图，并释放SDK对象引用。
     */
    public void dispose() {
        // A second call does nothing because the field is already null. The listener is detached
        // first, so it is no longer attached when the page is closed.
        if (mAuthHelper != null) {
            mAuthHelper.setAuthListener(null);
            mAuthHelper.quitLoginPage();
            mAuthHelper.removeAuthRegisterViewConfig();
            mAuthHelper = null;
        }
    }

    /**
     * 配置授权页样式，并添加关闭按钮、换号按钮和其他登录方式按钮
     */
    private void configAuthUI(final Activity activity, final Callback result) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The dialog spans the full screen width in dp. For example, 1080 px at density 2.75 gives
        // (int) 392.7 = 392.
        int screenWidthDp = (int) (metrics.widthPixels / metrics.density);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#5546FA"));
        drawable.setCornerRadius(dp2px(activity, 33));

        // The number size of 26 set here is the same size addSwitchNumberButton measures with to
        // place its button beside the number. The login button reuses the rounded 33 dp drawable
        // built above.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setDialogBottom(true)
                .setDialogHeight(550)
                .setDialogWidth(screenWidthDp)
                .setNavColor(Color.TRANSPARENT)
                .setNavReturnHidden(true)
                .setNavText("")
                .setSwitchAccHidden(true)
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setLogBtnToastHidden(false)
                .setNumberSizeDp(26)
                .setNumberColor(Color.parseColor("#333333"))
                .setNumFieldOffsetY(50)
                .setLogBtnText("手机号一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(16)
                .setLogBtnHeight(44)
                .setLogBtnMarginLeftAndRight(22)
                .setLogBtnBackgroundDrawable(drawable)
                .setLogBtnOffsetY(140)
                .setPrivacyState(false)
                .setCheckboxHidden(false)
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#5546FA"))
                .setPageBackgroundPath("auth_dialog_bg")
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .create());

        // Each registered view is bound to the same result as the SDK listener, so clicks and
        // token results compete through one completeOnce.
        addCloseButton(activity, result);
        addSwitchNumberButton(activity, result);
        addCustomViews(activity, result);
    }

    /**
     * 添加右上角关闭按钮
     */
    private void addCloseButton(final Activity activity, final Callback result) {
        TextView closeButton = new TextView(activity);
        closeButton.setText("✕");
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeButton.setTextColor(Color.parseColor("#131136"));
        closeButton.setGravity(android.view.Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#F0F3F8"));
        closeButton.setBackground(bg);

        int size = dp2px(activity, 32);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.topMargin = dp2px(activity, 12);
        layoutParams.setMarginEnd(dp2px(activity, 12));
        closeButton.setLayoutParams(layoutParams);
        closeButton.setOnClickListener(v -> onCloseButtonClick(result, v));

        // Registered under the key close_btn with root view id 1, while the switch button and the
        // custom views use 0.
        AuthRegisterViewConfig config = new AuthRegisterViewConfig.Builder()
                .setView(closeButton)
                .setRootViewId(1)
                .build();
        mAuthHelper.addAuthRegistViewConfig("close_btn", config);
    }

    private void addSwitchNumberButton(final Activity activity, final Callback result) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        TextView switchButton = new TextView(activity);
        switchButton.setText("换号");
        switchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        switchButton.setTextColor(Color.parseColor("#5546FA"));
        switchButton.setGravity(android.view.Gravity.CENTER);
        switchButton.setIncludeFontPadding(false);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        bg.setCornerRadius(dp2px(activity, 29));
        // The stroke colour 85, 70, 250 is the text colour #5546FA at alpha 128, about half
        // opacity.
        bg.setStroke(dp2px(activity, 0.5f), Color.argb(128, 85, 70, 250));
        switchButton.setBackground(bg);

        // Places the button just right of the centred number. The masked sample number is measured
        // at the 26 sp number size, and the button starts 4 dp past the number's right edge. For
        // example, at 1080 px and density 2.75 the centre is 196.4 dp; if the text measures 412.5
        // px (150 dp), marginStart = (int)(196.4 + 75 + 4) = 275 dp.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, metrics));
        float textWidthPx = textPaint.measureText("000****0000");
        float textWidthDp = textWidthPx / metrics.density;
        float centerDp = metrics.widthPixels / metrics.density / 2f;
        float desiredGap = 4f;
        int marginStartDp = (int) (centerDp + textWidthDp / 2f + desiredGap);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dp2px(activity, 36), dp2px(activity, 20));
        layoutParams.setMarginStart(dp2px(activity, marginStartDp));
        layoutParams.topMargin = dp2px(activity, 58);
        switchButton.setLayoutParams(layoutParams);
        switchButton.setOnClickListener(v -> onSwitchNumberClick(result, v));

        AuthRegisterViewConfig config = new AuthRegisterViewConfig.Builder()
                .setView(switchButton)
                .setRootViewId(0)
                .build();
        mAuthHelper.addAuthRegistViewConfig("switch_number_btn", config);
    }

    /**
     * Stacks the "or" divider and two full-width 44 dp buttons in a vertical container placed 198
     * dp from the top. The container's 22 dp side padding equals the login button's 22 dp side
     * margins.
     */
    private void addCustomViews(final Activity activity, final Callback result) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp2px(activity, 22), 0, dp2px(activity, 22), 0);

        LinearLayout dividerRow = createDividerView(activity);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dividerParams.topMargin = dp2px(activity, 14);
        container.addView(dividerRow, dividerParams);

        LinearLayout wechatButton = createIconButton(activity, "微信一键登录", Color.parseColor("#F0F3F8"), Color.parseColor("#5D5F74"), "\ue6de");
        LinearLayout.LayoutParams wechatParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp2px(activity, 44));
        wechatParams.topMargin = dp2px(activity, 14);
        container.addView(wechatButton, wechatParams);
        wechatButton.setOnClickListener(v -> onSwitchWechatClick(result, v));

        LinearLayout accountButton = createIconButton(activity, "账号/密码登录", Color.parseColor("#F0F3F8"), Color.parseColor("#5D5F74"), "\ue6dd");
        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp2px(activity, 44));
        accountParams.topMargin = dp2px(activity, 12);
        container.addView(accountButton, accountParams);
        accountButton.setOnClickListener(v -> onSwitchAccountClick(result, v));

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = dp2px(activity, 198);
        container.setLayoutParams(containerParams);

        AuthRegisterViewConfig config = new AuthRegisterViewConfig.Builder()
                .setView(container)
                .setRootViewId(0)
                .build();
        mAuthHelper.addAuthRegistViewConfig("custom_views", config);
    }

    /**
     * Two zero-width lines of weight 1 split the space left after the label equally, so the label
     * stays centred at any row width.
     */
    private LinearLayout createDividerView(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);

        View leftLine = new View(activity);
        leftLine.setBackgroundColor(Color.parseColor("#E6E6E6"));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, dp2px(activity, 0.5f));
        leftParams.weight = 1;
        row.addView(leftLine, leftParams);

        TextView label = new TextView(activity);
        label.setText("或");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(Color.parseColor("#999999"));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(dp2px(activity, 12), 0, dp2px(activity, 12), 0);
        row.addView(label, labelParams);

        View rightLine = new View(activity);
        rightLine.setBackgroundColor(Color.parseColor("#E6E6E6"));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, dp2px(activity, 0.5f));
        rightParams.weight = 1;
        row.addView(rightLine, rightParams);

        return row;
    }

    private LinearLayout createIconButton(Activity activity, String title, int bgColor, int textColor, String iconText) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp2px(activity, 33));
        layout.setBackground(bg);

        // The icon glyph renders only with this asset font. The font is loaded from assets on
        // every call, once per button.
        Typeface iconFont = Typeface.createFromAsset(activity.getAssets(), "fonts/iconfont.ttf");
        TextView icon = new TextView(activity);
        icon.setText(iconText);
        icon.setTypeface(iconFont);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        icon.setTextColor(textColor);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.setMarginEnd(dp2px(activity, 8));
        layout.addView(icon, iconParams);

        TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        layout.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel. At density 2.75, 0.5 dp gives
     * (int)(1.375 + 0.5) = 1 and 33 dp gives (int) 91.25 = 91.
     */
    private int dp2px(Activity activity, float dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * 点击关闭认证授权页面事件
     */
    private void onCloseButtonClick(Callback result, View v) {
        // Detaches the listener before closing the page, and completeOnce then decides whether
        // this click is the first outcome reported. Unlike dispose, this leaves mAuthHelper set.
        mAuthHelper.setAuthListener(null);
        mAuthHelper.quitLoginPage();
        if (result.completeOnce()) {
            result.error("USER_CANCEL", "用户取消登录", null);
        }
    }

    /**
     * 点击切换到微信登录事件
     */
    private void onSwitchWechatClick(Callback result, View v) {
        // Same sequence as the close button; only the error code differs, which tells the caller
        // which alternative login was picked.
        mAuthHelper.setAuthListener(null);
        mAuthHelper.quitLoginPage();
        if (result.completeOnce()) {
            result.error("SWITCH_WECHAT", "切换微信登录", null);
        }
    }

    /**
     * 点击切换到账号密码登录事件
     */
    private void onSwitchAccountClick(Callback result, View v) {
        // Same sequence again, reporting SWITCH_ACCOUNT so the caller can route to account and
        // password login.
        mAuthHelper.setAuthListener(null);
        mAuthHelper.quitLoginPage();
        if (result.completeOnce()) {
            result.error("SWITCH_ACCOUNT", "切换账号登录", null);
        }
    }

    /**
     * 点击切换到其他号码登录事件
     */
    private void onSwitchNumberClick(Callback result, View v) {
        // SWITCH_NUMBER is also the code onTokenFailed maps 700001 to, so both paths reach the
        // caller the same way.
        mAuthHelper.setAuthListener(null);
        mAuthHelper.quitLoginPage();
        if (result.completeOnce()) {
            result.error("SWITCH_NUMBER", "切换手机号", null);
        }
    }
}
