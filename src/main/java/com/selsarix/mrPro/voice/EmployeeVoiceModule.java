/*
 * React Native bridge module "EmployeeVoice" that gives JS the voice-reminder switch, session
 * context, silent-playback flags, listener settings shortcuts and foreground playback. It writes
 * the same "employee_voice" preferences that the notification listener reads, including
 * "enabled_at" and "session_active". Most state changes are posted to the main handler, so they
 * run in order with the lifecycle callbacks. Those callbacks flip resumed, invalidated and
 * VoiceDispatcher.active and stop playback. After each change, PushPrefs.syncService is called so
 * the background service matches the new preferences.
 */
package com.selsarix.mrPro.voice;

import voicecore.PushPrefs;
import voicecore.VoiceDispatcher;
import voicecore.VoicePlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class EmployeeVoiceModule extends ReactContextBaseJavaModule
    implements LifecycleEventListener {
    /**
     * Allowed types for play; silent-playback flags are checked against PushPrefs.SILENT_TYPES
     * instead.
     */
    private static final Set<String> TYPES = new HashSet<>(
        Arrays.asList("order", "cancel", "orderChange", "notice",
            "arrange", "complete", "timeout"));
    private static final String KEY = "voice_reminder_service_enabled";
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * resumed and invalidated are changed only inside main-handler posts, so play reads them
     * without races.
     */
    private boolean resumed;
    private boolean invalidated;

    public EmployeeVoiceModule(ReactApplicationContext context) {
        super(context);
        preferences = context.getSharedPreferences("employee_voice", Context.MODE_PRIVATE);
        context.addLifecycleEventListener(this);
    }

    @Override public String getName() { return "EmployeeVoice"; }

    @ReactMethod public void getEnabled(boolean useDefault, Promise promise) {
        // Resolved at once on the bridge thread, not through the main handler.
        promise.resolve(PushPrefs.getServiceEnabled(getReactApplicationContext(), useDefault));
    }

    @ReactMethod public void setEnabled(boolean enabled, Promise promise) {
        main.post(() -> {
            // Once invalidate's posted block has run, queued setEnabled calls reject instead of
            // writing.
            if (invalidated) { promise.reject("cancelled", "语音模块已关闭"); return; }
            preferences.edit().putBoolean(KEY, enabled)
                .putLong("enabled_at", enabled ? System.currentTimeMillis() : 0).apply();
            if (!enabled) VoicePlayer.stop(false, "disabled");
            PushPrefs.syncService(getReactApplicationContext());
            promise.resolve(null);
        });
    }

    @ReactMethod public void setContext(boolean sessionActive, boolean defaultEnabled, Promise promise) {
        main.post(() -> {
            SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("session_active", sessionActive)
                .putBoolean("default_enabled", defaultEnabled);
            // The old value is read before apply, so the timestamp is renewed only on a
            // false-to-true change, and repeated setContext(true) keeps the first time.
            if (sessionActive && !preferences.getBoolean("session_active", false))
                editor.putLong("enabled_at", System.currentTimeMillis());
            editor.apply();
            if (!sessionActive) { VoicePlayer.stop(false, "cancelled");
                // The queue clear runs on the dispatcher's own handler, not here on the main
                // thread.
                VoiceDispatcher.handler.post(VoiceDispatcher.queue::clear);}
            PushPrefs.syncService(getReactApplicationContext());
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void openNotificationListenerSettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // From Android R the detail page for this app's listener component opens; older
            // versions open the general listener list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
            .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                listenerComponent().flattenToString());
        // NEW_TASK is needed because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
        promise.resolve(null);
        }
        catch (Exception error) {promise.reject("settings_failed", "打开系统设置失败，请稍后重试", error);}
    }

    @ReactMethod public void getNotificationListenerState(Promise promise) {
        try {
            final Context context = getReactApplicationContext();
            // Read synchronously for the reply; the service sync is posted so it does not delay
            // the promise.
            final boolean enabled = PushPrefs.isListenerEnabled(context);
            main.post(() -> PushPrefs.syncService(context));
            WritableMap result = Arguments.createMap();
            result.putBoolean("supported", true); result.putBoolean("enabled", enabled);
            promise.resolve(result);
        } catch (Exception error) { promise.reject("query_failed", "通知监听状态查询失败", error); }
    }

    @ReactMethod public void getSilentPlaybackSettings(Promise promise) {
        promise.resolve(silentSettings());
    }

    @ReactMethod public void setSilentPlaybackEnabled(String type, boolean enabled,
        Promise promise) {
        // Accepts only a type among the first seven PushPrefs.SILENT_TYPES entries; anything else
        // is rejected with nothing written.
        for (int i = 0; i < 7; i++) if (PushPrefs.SILENT_TYPES[i].equals(type)) {
            // apply updates the in-memory preferences at once, so the settings map returned next
            // already shows the new value.
            preferences.edit().putBoolean("silent_playback_" + type, enabled).apply();
            promise.resolve(silentSettings());
            return;
        }
        promise.reject("unknown_type", "不支持的语音类型");
    }

    @ReactMethod public void play(String type, boolean replace, Promise promise) {
        main.post(() -> {
            // Resolves with played=false instead of rejecting when the app is not in the
            // foreground.
            if (invalidated || !resumed) { promise.resolve(result(false, "not_foreground")); return; }
            if (!TYPES.contains(type)) { promise.reject("unknown_type", "不支持的语音类型"); return; }
            // The promise is settled from VoicePlayer's callback with its played flag and reason.
            VoicePlayer.play(getReactApplicationContext(), type, replace, "foreground",
                (played, reason) -> promise.resolve(result(played, reason)));
        });
    }

    @ReactMethod public void stop() {
        // Stops playback only if the current playback mode is foreground.
        main.post(() -> finish(false, "cancelled"));
    }

    @Override public void onHostResume() { main.post(() -> { resumed = true; VoiceDispatcher.active = true;PushPrefs.syncService(getReactApplicationContext()); }); }
    @Override public void onHostPause() { main.post(() -> { resumed = false; VoiceDispatcher.active = false;
        // On pause, push-mode playback stops with reason "background", and foreground playback
        // stops through finish.
        if ("push".equals(VoicePlayer.currentMode))VoicePlayer.stop(false, "background"); finish(false, "background"); }); }
    @Override public void onHostDestroy() { main.post(() -> { resumed = false; VoiceDispatcher.active = false;
        // Same as pause, except that foreground playback ends with reason "cancelled".
        if ("push".equals(VoicePlayer.currentMode))VoicePlayer.stop(false, "background");finish(false, "cancelled"); }); }

    @Override public void invalidate() {
        // Only this block is posted; the listener removal and super.invalidate below run first, on
        // the calling thread.
        main.post(() -> { invalidated = true; resumed = false; VoiceDispatcher.active = false; if ("push".equals(VoicePlayer.currentMode))VoicePlayer.stop(false, "background"); finish(false, "cancelled"); });
        getReactApplicationContext().removeLifecycleEventListener(this);
        super.invalidate();
    }

    private void finish(boolean played, String reason) {
        // Leaves playback in any other mode, such as push, untouched.
        if ("foreground".equals(VoicePlayer.currentMode)) VoicePlayer.stop(played, reason);
    }

    private WritableMap result(boolean played, String reason) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("played", played);
        // The reason key is left out when reason is null.
        if (reason != null) map.putString("reason", reason);
        return map;
    }

    private ComponentName listenerComponent() {
        final Context context = getReactApplicationContext();
        return new ComponentName(context, EmployeeNotificationListener.class);}

    private WritableMap silentSettings() {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < 7; i++) {
            String type = PushPrefs.SILENT_TYPES[i];
            // One boolean per type, keyed by the type name.
            map.putBoolean(type, PushPrefs.isSilentPlaybackEnabled(getReactApplicationContext(), type));
        }
        return map;
    }
}
