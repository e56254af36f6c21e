/*
 * Exposes phone-number authorization to React Native as a promise, with one attempt pending at a
 * time. Bridge calls and helper callbacks are posted to the main looper, so the mutable fields are
 * changed there. Each attempt owns an AtomicBoolean shared by the helper's completeOnce, the
 * timeout, cancel and the resume check; whichever sets it first settles the promise through
 * finish, which resets all state.
 */
package com.selsarix.mrPro.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PhoneAuthModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String NAME = "EmployeePhoneAuth";
    /**
     * Limit for the page to appear. onOpened clears it, so it does not end a session once the page
     * is shown.
     */
    private static final long AUTHORIZE_TIMEOUT_MS = 120000L;
    /**
     * Delay before a resume counts as a cancel; a pause within this window removes the pending
     * check.
     */
    private static final long RESUME_GRACE_MS = 300L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PhoneAuthHelper helper;
    private Promise pending;
    /**
     * Same object the helper's completeOnce flips; null when no attempt is running.
     */
    private AtomicBoolean completed;
    private Runnable timeout;
    private Runnable resume;
    private boolean authorizationOpened;
    /**
     * Set on pause while an attempt is pending; together with authorizationOpened it marks that
     * the user left the app with the page open.
     */
    private boolean leftHost;

    public PhoneAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void authorize(Promise promise) {
        main.post(() -> startAuthorize(promise));
    }

    @ReactMethod
    public void cancel() {
        main.post(this::onCancel);
    }

    @Override
    public void invalidate() {
        getReactApplicationContext().removeLifecycleEventListener(this);
        cancel();
        super.invalidate();
    }

    @Override
    public void onHostResume() {
        // Returning to the host after leaving it with the page open is read as abandoning
        // authorization. The check runs after the grace delay against the captured promise and
        // flag.
        Promise current = pending;
        if (current != null && authorizationOpened && leftHost) {
            AtomicBoolean done = completed;
            resume = () -> cancelOnHostResume(current, done);
            main.postDelayed(resume, RESUME_GRACE_MS);
        }
    }

    @Override
    public void onHostPause() {
        if (resume != null) main.removeCallbacks(resume);
        resume = null;
        if (pending != null) leftHost = true;
    }

    @Override
    public void onHostDestroy() {
        cancel();
    }

    private void startAuthorize(Promise promise) {
        // Rejects rather than queues, so a second authorize never replaces the pending promise.
        if (pending != null) {
            promise.reject("IN_PROGRESS", "号码授权正在进行中");
            return;
        }

        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            promise.reject("NO_ACTIVITY", "当前页面不可用，请返回登录页重试");
            return;
        }

        pending = promise;
        authorizationOpened = false;
        leftHost = false;
        AtomicBoolean done = new AtomicBoolean(false);
        completed = done;
        helper = new PhoneAuthHelper();
        // Captures this attempt's flag and promise rather than the fields, so a stale timeout
        // cannot finish a newer attempt.
        timeout = () -> onAuthorizeTimeout(done, promise);
        main.postDelayed(timeout, AUTHORIZE_TIMEOUT_MS);
        try {
            helper.oneKeyLogin(activity, new PhoneAuthHelper.Callback() {
                @Override
                public void opened() {
                    main.post(() -> onOpened(promise));
                }

                @Override
                public void success(String token) {
                    main.post(() -> onSuccess(promise, token));
                }

                @Override
                public void error(String code, String msg, Object data) {
                    main.post(() -> finish(promise, null, code, msg));
                }

                @Override
                public boolean completeOnce() {
                    return done.compareAndSet(false, true);
                }
            });
        } catch (Exception e) {
            // A synchronous failure in oneKeyLogin settles the promise directly, already on the
            // main thread.
            if (done.compareAndSet(false, true)) {
                finish(promise, null, "AUTH_FAILED", "号码认证初始化失败，请使用验证码登录");
            }
        }
    }

    private void onOpened(Promise promise) {
        if (pending != promise) {
            return;
        }
        authorizationOpened = true;
        clearTimeout();
    }

    private void onSuccess(Promise promise, String token) {
        finish(promise, token, null, null);
    }

    private void onCancel() {
        // Uses the current fields; with no attempt running it does nothing.
        if (pending != null && completed != null && completed.compareAndSet(false, true)) {
            finish(pending, null, "USER_CANCEL", "号码授权已取消");
        }
    }

    private void onAuthorizeTimeout(AtomicBoolean done, Promise promise) {
        if (done.compareAndSet(false, true)) {
            finish(promise, null, "TIMEOUT", "号码授权已超时，请重试");
        }
    }

    private void cancelOnHostResume(Promise current, AtomicBoolean done) {
        // Everything is rechecked because the state may have changed during the grace delay, and
        // the app must still be resumed.
        if (pending != current
                || !authorizationOpened
                || !leftHost
                || getReactApplicationContext().getLifecycleState() != LifecycleState.RESUMED) {
            return;
        }
        if (done.compareAndSet(false, true)) {
            finish(current, null, "USER_CANCEL", "号码授权已取消");
        }
    }

    private void finish(Promise promise, String token, String code, String msg) {
        // Ignores promises that are no longer pending, so late callbacks from an ended attempt
        // have no effect. State is reset and the helper disposed before settling, so a new
        // authorize can start at once; a dispose failure is swallowed so the promise still
        // settles. A null code means success.
        if (pending != promise) {
            return;
        }
        pending = null;
        authorizationOpened = false;
        leftHost = false;
        if (resume != null) main.removeCallbacks(resume);
        resume = null;
        clearTimeout();
        try {
            if (helper != null) helper.dispose();
        } catch (Exception ignored) {
        }
        helper = null;
        completed = null;
        if (code == null) promise.resolve(token);
        else promise.reject(code, msg);
    }

    private void clearTimeout() {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
    }
}
