/*
 * Exposes Android device facts and system actions to JavaScript as a React Native native module.
 * It covers app version and signer digest, startup diagnostics, stored preferences, screen and
 * orientation settings, Wi-Fi and location reads, a memory tier, and shortcuts into system
 * settings screens. Work that touches an Activity, the location request map or the Wi-Fi callback
 * is posted to the main-thread handler, so this class changes that state only on the main looper.
 * Location lookups keep one LocationRequest per caller id and answer with a result map carrying a
 * success flag instead of rejecting. Lifecycle teardown through onHostDestroy or invalidate
 * cancels pending location requests and stops the Wi-Fi watch.
 */
package com.selsarix.mrPro.device;

import devicebridge.LocationRequest;
import devicebridge.VerificationStore;
import devicebridge.WifiNetworkCallback;

import startup.ContentReadyTask;
import startup.StartupState;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kotlin.io.FilesKt;

import org.json.JSONObject;

public final class EmployeeDeviceModule extends ReactContextBaseJavaModule
        implements LifecycleEventListener {
    /**
     * Key in the separate preferences file opened by flutterPreferences, not in the module's own
     * employee_device file.
     */
    private static final String STARTUP_NOTIFICATION_REQUESTED =
            "flutter.android_notification_permission_requested";
    /**
     * Null when the system has no location service, so every location path checks it before use.
     */
    private final LocationManager locations;
    /**
     * Private store for caller string preferences plus the legacy_tablet and keep_screen_on flags.
     */
    private final SharedPreferences preferences;
    /**
     * Bridge methods arrive off the main thread, and this handler moves Activity, window and
     * listener work onto the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pending location requests keyed by caller id. A new request with an id already present
     * cancels the older one first.
     */
    private final Map<String, LocationRequest> requests = new HashMap<>();
    /**
     * Set when the first Wi-Fi listener registers and reused by stopWifiWatch to unregister.
     */
    private ConnectivityManager wifiConnectivity;
    /**
     * Non-null exactly while a Wi-Fi network callback is registered, which makes registration
     * happen once however many listeners subscribe.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * Count of JavaScript subscribers to the Wi-Fi event, changed only inside main-thread posts
     * and never below zero.
     */
    private int wifiListeners = 0;

    public EmployeeDeviceModule(ReactApplicationContext context) {
        super(context);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        preferences = context.getSharedPreferences("employee_device", Context.MODE_PRIVATE);
        // Registering here means onHostResume reapplies the stored keep-screen-on flag each time
        // the app returns to the foreground.
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        // Name under which JavaScript looks this module up.
        return "EmployeeDevice";
    }

    @ReactMethod
    public void getVersionInfo(Promise promise) {
        try {
            Context app = getReactApplicationContext();
            PackageManager manager = app.getPackageManager();
            String packageName = app.getPackageName();
            // The flag is chosen by API level so that the matching signer field read just below is
            // filled in. API 28 and later use signingInfo, while older releases use the signatures
            // array.
            PackageInfo info = manager.getPackageInfo(packageName,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES);
            Signature[] signatures =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.signingInfo.getApkContentsSigners()
                            : info.signatures;
            String signature = "";
            if (signatures != null && signatures.length > 0) {
                // SHA-1 of the first signer's certificate, written as uppercase hex with two
                // characters per byte. A 20-byte hash gives 40 characters, and a byte of -1 masks
                // to 255 and becomes "FF". The value stays empty when no signer is reported.
                byte[] hash = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
                StringBuilder digest = new StringBuilder();
                for (byte item : hash) {
                    digest.append(String.format(Locale.ROOT, "%02X", item & 0xff));
                }
                signature = digest.toString();
            }
            WritableMap result = Arguments.createMap();
            result.putString("appName", app.getApplicationInfo().loadLabel(manager).toString());
            result.putString("packageName", info.packageName);
            result.putString("version", info.versionName);
            // On API 28 and later the long version code is used, so the build number is sent as a
            // string rather than a possibly overflowing int.
            result.putString("buildNumber", String.valueOf(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.getLongVersionCode()
                            : info.versionCode));
            result.putString("buildSignature", signature);
            result.putInt("platform", 1);
            result.putString("hostRuntime", "react-native");
            // Smallest screen width in dp decides isTable. For example, 600 gives 1 and 411 gives
            // 0, whatever the stored tabletMode flag says.
            int width = app.getResources().getConfiguration().smallestScreenWidthDp;
            result.putBoolean("tabletMode", preferences.getBoolean("legacy_tablet", false));
            result.putInt("isTable", width >= 600 ? 1 : 0);
            WritableMap device = Arguments.createMap();
            device.putString("brand", Build.BRAND);
            device.putString("model", Build.MODEL);
            device.putString("manufacturer", Build.MANUFACTURER);
            device.putString("systemName", "Android");
            device.putString("systemVersion", Build.VERSION.RELEASE);
            WritableMap version = Arguments.createMap();
            version.putInt("sdkInt", Build.VERSION.SDK_INT);
            version.putString("release", Build.VERSION.RELEASE);
            device.putMap("version", version);
            result.putMap("deviceInfo", device);
            promise.resolve(result);
        } catch (Exception error) {
            // Any failure, including the package lookup, rejects with the VERSION_INFO code and
            // passes the cause along.
            promise.reject("VERSION_INFO", "读取应用版本失败", error);
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String createBridgeNonce() {
        return UUID.randomUUID().toString();
    }

    /**
     * Parses one JSON event and logs it with nativeMs, the time since
     * StartupState.startElapsedRealtime. It then copies whitelisted keys plus pid and wall-clock
     * time into a shared buffer of at most 128 lines and rewrites that buffer to a JSON-lines
     * file. Malformed JSON returns silently, so the content-ready check is skipped.
     */
    @ReactMethod
    public void recordStartup(String eventJson) {
        // The activity is read once so the log file and the content-ready step use the same one.
        // With no current activity nothing is written to disk and the buffer stays in memory only.
        Activity hostForLog = getCurrentActivity();
        JSONObject event;
        try {
            event = new JSONObject(eventJson);
            event.put("nativeMs", SystemClock.elapsedRealtime() - StartupState.startElapsedRealtime);
            Log.i("AppStartup", event.toString());
            JSONObject entry = new JSONObject();
            for (String key : new String[]{"stage", "nativeMs", "revision", "elapsedMs",
                    "durationMs", "outcome", "updateId", "runtime", "embedded"}) {
                if (event.has(key)) {
                    entry.put(key, event.get(key));
                }
            }
            entry.put("pid", android.os.Process.myPid());
            entry.put("recordedAt", System.currentTimeMillis());
            try {
                // StartupState.recentEvents is shared static state, so loading, trimming and
                // writing happen under its lock.
                synchronized (StartupState.recentEvents) {
                    File file = null;
                    if (hostForLog != null) {
                        File externalFilesDir = hostForLog.getExternalFilesDir(null);
                        if (externalFilesDir != null) {
                            file = new File(externalFilesDir, "startup-diagnostics.jsonl");
                        }
                    }
                    // Once per process, put the newest saved lines ahead of the events collected so far.
                    if (file != null && !StartupState.historyLoaded) {
                        // Events buffered before a file was available are set aside, then re-added
                        // after the saved history, so the order is saved lines first and this
                        // process's events after.
                        List<String> pending = new ArrayList<>(StartupState.recentEvents);
                        StartupState.recentEvents.clear();
                        // Files over 131072 bytes are not read. Otherwise only the last 64 lines
                        // are kept, so 100 saved lines give subList(36, 100).
                        if (file.exists() && file.length() <= 131072L) {
                            List<String> saved = FilesKt.readLines(file, StandardCharsets.UTF_8);
                            StartupState.recentEvents.addAll(
                                    saved.subList(Math.max(0, saved.size() - 64), saved.size()));
                        }
                        StartupState.recentEvents.addAll(pending);
                        StartupState.historyLoaded = true;
                    }
                    StartupState.recentEvents.addLast(entry.toString());
                    // Drops the oldest lines until at most 128 remain. For example, 129 lines lose
                    // just the first one.
                    while (StartupState.recentEvents.size() > 128) {
                        StartupState.recentEvents.removeFirst();
                    }
                    if (file != null) {
                        // Replaces the whole file with the current buffer, ending every line with
                        // a newline.
                        FilesKt.writeText(file,
                                TextUtils.join("\n", StartupState.recentEvents) + "\n",
                                StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception ignored) {
            }
        } catch (Exception error) {
            return;
        }
        try {
            // optString yields an empty string for a missing key, so only an explicit
            // content_ready stage with outcome ok qualifies. The task runs on the UI thread and
            // only while StartupState.contentReady is still false.
            if ("content_ready".equals(event.optString("stage"))
                    && "ok".equals(event.optString("outcome"))
                    && !StartupState.contentReady && hostForLog != null) {
                hostForLog.runOnUiThread(new ContentReadyTask(hostForLog));
            }
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void finishStartupActivity() {
        // Finishing is posted to the main thread, and it closes whichever activity is current when
        // the post runs, not when the call arrived.
        main.post(this::closeStartupActivity);
    }

    private void closeStartupActivity() {
        Activity current = getCurrentActivity();
        if (current != null) {
            current.finish();
        }
    }

    @ReactMethod
    public void hasRequestedStartupNotificationPermission(Promise promise) {
        // Resolves false when the key has never been written.
        promise.resolve(
                flutterPreferences().getBoolean(STARTUP_NOTIFICATION_REQUESTED, false));
    }

    @ReactMethod
    public void markStartupNotificationPermissionRequested(Promise promise) {
        // apply writes to disk asynchronously, so the promise can resolve before the flag is
        // persisted.
        flutterPreferences().edit().putBoolean(STARTUP_NOTIFICATION_REQUESTED, true).apply();
        promise.resolve(null);
    }

    @ReactMethod
    public void notificationPermission(Promise promise) {
        try {
            WritableMap result = Arguments.createMap();
            NotificationManager manager =
                    (NotificationManager) getReactApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            // Resolves with enabled, success set to true and an empty reason. Any failure rejects
            // without attaching the cause.
            result.putBoolean("enabled", manager.areNotificationsEnabled());
            result.putBoolean("success", true);
            result.putString("reason", "");
            promise.resolve(result);
        } catch (Exception error) {
            promise.reject("query_failed", "无法读取通知权限");
        }
    }

    private SharedPreferences flutterPreferences() {
        return getReactApplicationContext().getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @ReactMethod
    public void getPreference(String key, Promise promise) {
        // Resolves null when the key is absent.
        promise.resolve(preferences.getString(key, null));
    }

    @ReactMethod
    public void setPreference(String key, String value, Promise promise) {
        // commit is synchronous, so the promise resolves only after the write reports success and
        // rejects otherwise.
        if (preferences.edit().putString(key, value).commit()) {
            promise.resolve(null);
        } else {
            promise.reject("PREFERENCE_WRITE", "无法保存偏好设置，请重试");
        }
    }

    @ReactMethod
    public void setLegacyTablet(boolean tabletMode, Promise promise) {
        // Stores the flag that getVersionInfo later reports as tabletMode.
        if (preferences.edit().putBoolean("legacy_tablet", tabletMode).commit()) {
            promise.resolve(null);
        } else {
            promise.reject("TABLET_MODE", "保存平板模式失败");
        }
    }

    @ReactMethod
    public void getKeepScreenOn(Promise promise) {
        // Reports the stored preference, not the current window flag.
        promise.resolve(preferences.getBoolean("keep_screen_on", false));
    }

    @ReactMethod
    public void setKeepScreenOn(boolean keepScreenOn, Promise promise) {
        main.post(() -> setKeepScreenOnNow(promise, keepScreenOn));
    }

    @Override
    public void onHostResume() {
        // Reapplies the stored flag on every resume, so a recreated activity window gets the
        // setting again.
        main.post(this::applyScreenState);
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // Cleanup is posted so that it runs on the main thread alongside the other state changes.
        main.post(this::releaseAll);
    }

    /**
     * Syncs the window's keep-screen-on flag with the stored preference. It does nothing when no
     * activity is current.
     */
    private void applyScreenState() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) return;
        android.view.Window window = activity.getWindow();
        if (preferences.getBoolean("keep_screen_on", false)) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Without a foreground activity it rejects and stores nothing. Otherwise it stores the flag
     * and applies it right away, because apply updates the in-memory preferences immediately even
     * though the disk write is deferred.
     */
    private void setKeepScreenOnNow(Promise promise, boolean keepScreenOn) {
        if (getReactApplicationContext().getCurrentActivity() == null) {
            promise.reject("no_activity", "应用尚未进入前台");
            return;
        }
        preferences.edit().putBoolean("keep_screen_on", keepScreenOn).apply();
        applyScreenState();
        promise.resolve(null);
    }

    @ReactMethod
    public void setLegacyOrientation(String orientation, Promise promise) {
        main.post(() -> setLegacyOrientationNow(promise, orientation));
    }

    private void setLegacyOrientationNow(Promise promise, String orientation) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ORIENTATION", "应用不在前台");
            return;
        }
        // A null orientation maps to an empty string and falls to the default branch, which
        // rejects.
        switch (orientation == null ? "" : orientation) {
            case "portrait":
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case "system":
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case "userLandscape":
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "portraitThenSystem":
                // portraitThenSystem requests user portrait and then unspecified, in that order,
                // in one call.
                activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                promise.reject("ORIENTATION", "屏幕方向无效");
                return;
        }
        promise.resolve(null);
    }

    /**
     * Builds a settings intent, optionally targeting this app through a package URI. NEW_TASK is
     * needed because the intent is started from the application context rather than an activity.
     * Any failure rejects with settings_unavailable.
     */
    private void openSystemSettings(String action, boolean includePackage, Promise promise) {
        try {
            Intent intent = new Intent(action);
            if (includePackage) {
                intent.setData(Uri.parse(
                        "package:" + getReactApplicationContext().getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("settings_unavailable", "无法打开系统设置");
        }
    }

    @ReactMethod
    public void getLocation(String requestId, boolean highAccuracy, Promise promise) {
        // The lookup runs on the main thread, where the request map and the location callbacks
        // live.
        main.post(() -> requestLocation(promise, requestId));
    }

    @ReactMethod
    public void cancelLocation(String requestId) {
        main.post(() -> cancelLocationRequest(requestId));
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Only the Wi-Fi connection event is counted, and other event names are ignored.
        if (!"EmployeeWifiConnectionChanged".equals(eventName)) return;
        main.post(() -> addWifiListener());
    }

    @ReactMethod
    public void removeListeners(double count) {
        // The count arrives from JavaScript as a double and is clamped at zero. For example, 2
        // listeners minus 3 gives 0, which stops the watch.
        main.post(() -> {
            wifiListeners = Math.max(0, wifiListeners - (int) count);
            if (wifiListeners == 0) stopWifiWatch();
        });
    }

    /**
     * The count rises on every call, but only the first call with no callback registers one. If
     * registration throws, the callback is cleared so a later subscriber retries registration.
     */
    private void addWifiListener() {
        wifiListeners++;
        if (wifiCallback != null) return;
        wifiConnectivity =
                (ConnectivityManager) getReactApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        wifiCallback = new WifiNetworkCallback(this);
        try {
            wifiConnectivity.registerNetworkCallback(
                    new NetworkRequest.Builder().addTransportType(
                            NetworkCapabilities.TRANSPORT_WIFI).build(),
                    wifiCallback);
        } catch (Exception ignored) {
            wifiCallback = null;
        }
    }

    private void cancelLocationRequest(String requestId) {
        LocationRequest request = requests.get(requestId);
        // Unknown ids are ignored, and a known request is completed with a cancelled failure map.
        if (request != null) request.complete(failure("cancelled"));
    }

    @ReactMethod
    public void getWifiInfo(boolean preciseLocation, Promise promise) {
        // Location permission and an enabled location service are both required before Wi-Fi
        // details are read, and each check has its own rejection code.
        if (!permitted()) {
            promise.reject("permission_denied", "请允许定位权限后读取 Wi-Fi");
            return;
        }
        if (locations == null || !locationEnabled()) {
            promise.reject("service_disabled", "请开启系统定位服务后读取 Wi-Fi");
            return;
        }
        try {
            Context app = getReactApplicationContext();
            ConnectivityManager connectivity =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = false;
            // Wi-Fi counts as connected when any current network reports the Wi-Fi transport.
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities =
                        connectivity.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connected = true;
                    break;
                }
            }
            WifiManager wifi =
                    (WifiManager) app.getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
            // The placeholder SSID is cleared, and surrounding quotes are stripped, so a quoted
            // Office becomes Office.
            if (ssid.equals("<unknown ssid>")) ssid = "";
            // The length check matters for an SSID that is a single quote character, which both
            // starts and ends with a quote. Without the check, substring(1, 0) would throw.
            if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            String bssid = info == null || info.getBSSID() == null ? "" : info.getBSSID();
            // Placeholder all-zero style BSSIDs are cleared to empty.
            if ("02:00:00:00:00:00".equals(bssid) || "00:00:00:00:00:00".equals(bssid)) {
                bssid = "";
            }
            if (!connected) {
                ssid = "";
                bssid = "";
            }
            // A Wi-Fi transport with neither name nor address is reported as an error rather than
            // as an empty result.
            if (connected && ssid.isEmpty() && bssid.isEmpty()) {
                promise.reject("wifi_info_unavailable", "系统未提供 Wi-Fi 名称与地址，请检查精确定位权限");
                return;
            }
            WritableMap result = Arguments.createMap();
            result.putString("ssid", ssid);
            result.putString("bssid", bssid);
            result.putBoolean("connected", connected);
            promise.resolve(result);
        } catch (SecurityException error) {
            // A SecurityException is mapped to the same permission_denied code used for the
            // up-front check.
            promise.reject("permission_denied", "系统不允许读取 Wi-Fi 信息");
        } catch (Exception error) {
            promise.reject("wifi_error", "无法读取 Wi-Fi 信息");
        }
    }

    @ReactMethod
    public void getDevicePerformance(Promise promise) {
        try {
            ActivityManager activity = (ActivityManager) getReactApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activity.getMemoryInfo(memory);
            boolean lowRam = activity.isLowRamDevice();
            // Total memory is divided by 2^30 bytes. A device with lowRam set or under 4 GB is
            // low, under 6 GB is medium, and anything else is high. For example, 5,368,709,120
            // bytes gives 5.0 and medium.
            double totalGB = memory.totalMem / 1073741824.0;
            String level;
            if (lowRam || totalGB < 4.0) level = "low";
            else if (totalGB < 6.0) level = "medium";
            else level = "high";
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("level", level);
            result.putDouble("totalMemoryBytes", memory.totalMem);
            // Rounded to two decimals, so 3.756 becomes 3.76.
            result.putDouble("totalMemoryGB", Math.round(totalGB * 100.0) / 100.0);
            result.putBoolean("isLowRamDevice", lowRam);
            promise.resolve(result);
        } catch (Exception error) {
            promise.reject("DEVICE_MEMORY", "读取设备性能失败", error);
        }
    }

    @ReactMethod
    public void recordPendingFieldVerification(String token) {
        try {
            VerificationStore.save(getReactApplicationContext().getExternalFilesDir(null), token);
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void openSettings(Promise promise) {
        openSystemSettings("android.settings.APPLICATION_DETAILS_SETTINGS", true, promise);
    }

    @ReactMethod
    public void openLocationSettings(Promise promise) {
        openSystemSettings("android.settings.LOCATION_SOURCE_SETTINGS", false, promise);
    }

    @ReactMethod
    public void openNotificationSettings(Promise promise) {
        try {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            // Targets this app's notification page. If that screen cannot start, it falls back to
            // the app details screen with the same promise.
            intent.putExtra("android.provider.extra.APP_PACKAGE",
                    getReactApplicationContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception error) {
            openSettings(promise);
        }
    }

    /**
     * Tries candidate settings screens for the requested type in order and resolves on the first
     * that starts. An unknown type rejects. If every candidate throws, it shows a toast with
     * manual instructions and opens the app details screen instead.
     */
    @ReactMethod
    public void openPowerPermissionGuide(String type, Promise promise) {
        ArrayList<Intent> intents = new ArrayList<>();
        String message;
        if ("background".equals(type)) {
            intents.add(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
            intents.add(new Intent()
                    .setClassName("com.oplus.athena",
                            "com.oplus.athena.action.appdetail.AppDetailActivity"));
            intents.add(new Intent()
                    .setClassName("com.coloros.oppoguardelf",
                            "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
            message = "请在应用详情中手动允许后台运行或关闭省电限制";
        } else if ("battery".equals(type)) {
            intents.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            intents.add(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
            message = "请在应用详情中手动加入电池优化白名单";
        } else if ("autoStart".equals(type)) {
            // Package and activity class pairs, tried in the order listed.
            String[][] components = {
                    {"com.oplus.safecenter", "com.oplus.privacypermissionsentry.PermissionTopActivity"},
                    {"com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"},
                    {"com.oplus.safecenter", "com.oplus.privacypermissionsentry.PermissionAppAllPermissionActivity"},
                    {"com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionAppAllPermissionActivity"},
                    {"com.oplus.safecenter", "com.oplus.startupapp.view.StartupAppListActivity"},
                    {"com.coloros.safecenter", "com.coloros.startupapp.view.StartupAppListActivity"}
            };
            for (String[] component : components) {
                intents.add(new Intent().setClassName(component[0], component[1]));
            }
            message = "请在应用详情中手动开启自启动/关联启动权限";
        } else {
            promise.reject("invalid_type", "不支持的权限类型");
            return;
        }
        for (Intent intent : intents) {
            // startActivity throws when no activity matches an intent, so each failure moves on to
            // the next candidate.
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(intent);
                promise.resolve(null);
                return;
            } catch (Exception ignored) {
            }
        }
        Toast.makeText(getReactApplicationContext(), message, Toast.LENGTH_LONG).show();
        openSystemSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true, promise);
    }

    @Override
    public void invalidate() {
        // Posts the same cleanup as activity destruction, then stops receiving lifecycle events.
        onHostDestroy();
        getReactApplicationContext().removeLifecycleEventListener(this);
        super.invalidate();
    }

    private void releaseAll() {
        // Resets the count before stopping the watch, so no remaining subscriber keeps it alive.
        // It then cancels every pending location request by iterating over a snapshot of the map's
        // values rather than the live map.
        wifiListeners = 0;
        stopWifiWatch();
        for (LocationRequest request : new ArrayList<>(requests.values())) {
            request.complete(failure("cancelled"));
        }
    }

    /**
     * Answers by resolving a result map, never by rejecting. A disabled service is checked before
     * permission, so it is reported first. The newest usable last-known fix is returned if one
     * exists. Otherwise live updates are requested with an 8-second timeout.
     */
    private void requestLocation(Promise promise, String requestId) {
        if (locations == null || !locationEnabled()) {
            promise.resolve(failure("service_disabled"));
            return;
        }
        if (!permitted()) {
            promise.resolve(failure("permission_denied"));
            return;
        }
        LocationRequest old = requests.get(requestId);
        // An earlier request with the same id is completed as cancelled before being replaced in
        // the map.
        if (old != null) old.complete(failure("cancelled"));
        LocationRequest request = new LocationRequest(promise, this, requestId);
        requests.put(requestId, request);
        try {
            Location best = null;
            for (String provider : locations.getProviders(true)) {
                try {
                    Location location = locations.getLastKnownLocation(provider);
                    // Among usable fixes the newest wins. For example, fixes at time 1000 and 5000
                    // give 5000.
                    if (usable(location) && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException ignored) {
                }
            }
            if (best != null) {
                request.complete(position(best));
                return;
            }
            int listening = 0;
            for (String provider : new String[]{
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER
            }) {
                if (locations.isProviderEnabled(provider)) {
                    try {
                        // Zero interval and zero distance ask for the first fix as soon as
                        // possible, with callbacks delivered on the main looper.
                        locations.requestLocationUpdates(
                                provider, 0L, 0f, request, Looper.getMainLooper());
                        listening++;
                    } catch (SecurityException ignored) {
                    }
                }
            }
            // If neither provider could be registered, the request fails as service_disabled.
            // Otherwise the request's timeout task is scheduled 8000 ms later.
            if (listening == 0) request.complete(failure("service_disabled"));
            else main.postDelayed(request.timeoutTask, 8_000L);
        } catch (SecurityException error) {
            request.complete(failure("permission_denied"));
        } catch (Exception error) {
            request.complete(failure("error"));
        }
    }

    private void stopWifiWatch() {
        // Does nothing when nothing is registered. Unregister errors are ignored, and the callback
        // is cleared either way.
        if (wifiCallback == null) return;
        try {
            wifiConnectivity.unregisterNetworkCallback(wifiCallback);
        } catch (Exception ignored) {
        }
        wifiCallback = null;
    }

    private boolean permitted() {
        // Either fine or coarse location permission is enough.
        return getReactApplicationContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || getReactApplicationContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationEnabled() {
        if (locations == null) return false;
        // API 28 and later use the global location switch. Earlier releases accept either the GPS
        // or the network provider being enabled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? locations.isLocationEnabled()
                : locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A fix is usable only when it has finite in-range coordinates, is not exactly 0,0, has a
     * non-negative accuracy, and is between 0 and 30000 ms old. For example, a fix 45 s old is
     * rejected, and so is one whose timestamp lies in the future.
     */
    private static boolean usable(Location location) {
        if (location == null) return false;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        long age = System.currentTimeMillis() - location.getTime();
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && (latitude != 0 || longitude != 0)
                && location.hasAccuracy() && location.getAccuracy() >= 0
                && age >= 0 && age <= 30000L;
    }

    /**
     * The failure shape resolved to JavaScript, with zeroed coordinates and a reason code such as
     * cancelled or permission_denied.
     */
    public static WritableMap failure(String reason) {
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", false);
        result.putDouble("latitude", 0);
        result.putDouble("longitude", 0);
        result.putDouble("accuracy", 0);
        result.putString("reason", reason);
        return result;
    }

    public static WritableMap position(Location location) {
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", true);
        result.putDouble("latitude", location.getLatitude());
        result.putDouble("longitude", location.getLongitude());
        result.putDouble("accuracy", location.getAccuracy());
        result.putDouble("timestamp", location.getTime());
        // Age is clamped at zero for timestamps slightly ahead of the clock, and address is always
        // empty.
        result.putDouble("ageMs", Math.max(0, System.currentTimeMillis() - location.getTime()));
        result.putString("address", "");
        return result;
    }
}
