/*
 * Supplies a device location through layered lookups: a fix held in memory for 40 seconds, then a
 * JSON copy in shared preferences kept for up to a day, while a background task asks the
 * LocationManager for a fresh fix. A fresh request picks a provider and posts listener
 * registration to a dedicated handler thread. It then blocks on a one-shot latch, with a timeout
 * that depends on the provider. The latch, listener and provider sit in atomic fields that
 * LocationRequestTask and cleanup read. On timeout it falls back to last-known fixes and retries
 * once without that provider. saveLocation updates memory, enables the passive provider and
 * persists the fix.
 */
package cn.jiguang.commons.dispatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;

import androidx.datastore.preferences.protobuf.p_2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

@SuppressLint("MissingPermission")
public final class LocationUtils {
    private static final String TAG = "LocationUtils";
    private static final String FILE = "loc_gps_cache";

    private final LocationManager locationManager;
    /**
     * Most recent fix. requestLocation treats it as fresh for 40 s, and requestSingleLocation
     * reads it once the latch opens.
     */
    private final AtomicReference<LocationInfo> lastLocation = new AtomicReference<>();
    private final AtomicReference<String> currentProvider = new AtomicReference<>();
    /**
     * Latch of the request in progress, or null between requests. cleanup counts it down and
     * clears it.
     */
    private final AtomicReference<CountDownLatch> latchRef = new AtomicReference<>();
    private final AtomicReference<LocationListener> listenerRef = new AtomicReference<>();
    /**
     * Stays false until saveLocation stores a first fix. Until then the passive provider is
     * skipped when choosing one.
     */
    private final AtomicBoolean allowPassive = new AtomicBoolean(false);
    /**
     * Blocks a second background request while one is queued or running. bgRunnable clears it in
     * its finally.
     */
    private final AtomicBoolean bgRunning = new AtomicBoolean(false);

    /**
     * Order matters. requestSingleLocation takes the first enabled provider in this order, so
     * passive wins when allowed, then network, then GPS.
     */
    private static final String[] PROVIDERS = {
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER
    };

    private volatile android.os.HandlerThread locationThread;
    private volatile Handler locationHandler;

    /**
     * Holds per-provider getLastKnownLocation results with the time they were fetched, reused for
     * 2 s. Null results are cached too.
     */
    private final ConcurrentHashMap<String, LocationCacheEntry> locationCache = new ConcurrentHashMap<>();

    private LocationUtils() {
        Context ctx = ContextProvider.getContext();
        // With no context the manager stays null, and requestLocation then reports and returns
        // null on every call.
        locationManager = ctx != null ? (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    private static final class Holder {
        /**
         * Built on the first getInstance call. Class initialization runs this once even under
         * concurrent calls.
         */
        static final LocationUtils INSTANCE = new LocationUtils();
    }

    public static LocationUtils getInstance() { return Holder.INSTANCE; }

    public static LocationManager getLocationManager(LocationUtils utils) {
        return utils.locationManager;
    }

    public static AtomicReference<CountDownLatch> getLatchRef(LocationUtils utils) {
        return utils.latchRef;
    }

    /**
     * Runs one fresh request with no excluded provider. The finally always clears bgRunning, so a
     * failure still allows the next schedule.
     */
    private final Runnable bgRunnable = new Runnable() {
        @Override public void run() {
            try {
                Logger.debug(TAG, "loc:bg:start request");
                LocationInfo req = requestSingleLocation(null);
                Logger.debug(TAG, req != null ? "loc:bg:ok" : "loc:bg:failed");
            } catch (Throwable e) {
                Logger.warn(TAG, "loc:bg:err:" + e.getMessage());
            } finally {
                bgRunning.set(false);
                Logger.debug(TAG, "loc:bg:done");
            }
        }
    };

    /**
     * Does not wait on the device: it answers from memory or preferences and only schedules a
     * fresh lookup. Returns null when the manager is missing, permission is absent, location is
     * off, or no stored fix exists.
     */
    public LocationInfo requestLocation() {
        if (locationManager == null) {
            Logger.warn(TAG, "loc:err:mgr_null");
            StatusReporter.getInstance().report(3019);
            return null;
        }

        if (!PermissionUtils.hasLocationPermission()) {
            Logger.warn(TAG, "loc:err:no_perm");
            StatusReporter.getInstance().report(3018);
            return null;
        }

        if (!isLocationEnabled()) {
            Logger.warn(TAG, "loc:err:service_disabled");
            StatusReporter.getInstance().report(3024);
            return null;
        }

        Logger.debug(TAG, "loc:start");

        // 1. 首先检查内存中的 lastLocation 缓存（40秒内）
        LocationInfo loc = lastLocation.get();
        // Math.abs also accepts fix times up to 40 s ahead of the clock.
        if (loc != null && Math.abs(System.currentTimeMillis() - loc.time) < (40 * 1000)) {
            Logger.debug(TAG, "loc:cache_hit:lat=" + loc.latitude + ",lng=" + loc.longitude);
            StatusReporter.getInstance().report(3000);
        } else {
            Logger.debug(TAG, "loc:cache_miss");
            // 2. 如果内存缓存未命中，直接从 SP 中读取坐标
            loc = readSavedLocation();

            if (loc == null) {
                // 3. SP 也没有有效数据，触发后台定位并返回 null
                Logger.debug(TAG, "loc:sp_miss");
                Logger.debug(TAG, "loc:no_data:trigger_bg");
                StatusReporter.getInstance().report(3001);
                // 触发后台定位任务
                scheduleBackgroundTask();
                return null;
            }

            Logger.debug(TAG, "loc:sp_hit:lat=" + loc.latitude + ",lng=" + loc.longitude);
            StatusReporter.getInstance().report(3000);

            // 将 SP 数据更新到内存缓存，供后续使用
            lastLocation.set(loc);
        }

        // 4. 成功返回坐标后，触发后台请求
        scheduleBackgroundTask();
        return loc;
    }

    public boolean isLocationEnabled() {
        try {
            if (locationManager == null) return false;
            // From API level S the single master switch is read. Below that, any enabled GPS,
            // network or passive provider counts as on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                return locationManager.isLocationEnabled();
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("gps:err:check:"), TAG);
            return false;
        }
    }

    /**
     * Any exception from the manager reads as disabled.
     */
    private boolean isProviderEnabled(String provider) {
        try {
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:provider:err:"), TAG);
            return false;
        }
    }

    private static LocationInfo toLocationInfo(Location loc) {
        if (loc == null) return null;
        LocationInfo info = new LocationInfo();
        info.latitude = loc.getLatitude();
        info.longitude = loc.getLongitude();
        info.accuracy = loc.getAccuracy();
        info.bearing = loc.getBearing();
        info.speed = loc.getSpeed();
        info.altitude = loc.getAltitude();
        info.provider = loc.getProvider();
        info.time = loc.getTime();
        // fetchTime records when this object was built, separate from the fix's own time.
        // readSavedLocation prefers it when judging age.
        info.fetchTime = System.currentTimeMillis();
        info.mock = loc.isFromMockProvider();
        return info;
    }

    public static LocationInfo buildLocationInfo(LocationUtils utils, Location loc) {
        return toLocationInfo(loc);
    }

    /**
     * excluded names a provider to skip and is only non-null on the retry. The calling thread
     * blocks up to the provider timeout, and up to two timeouts when a retry happens.
     */
    private LocationInfo requestSingleLocation(String excluded) {
        boolean allowPo = allowPassive.get();
        // 根据可用 Provider 选择最佳 Provider
        String provider = null;
        for (String p : PROVIDERS) {
            if (p.equals(excluded)) continue;
            if (!allowPo && LocationManager.PASSIVE_PROVIDER.equals(p)) continue;
            if (isProviderEnabled(p)) {
                Logger.debug(TAG, "loc:best_provider:" + p);
                provider = p;
                break;
            }
        }

        // With no usable provider it registers nothing and tries last-known fixes, then the stored
        // copy.
        if (provider == null) {
            Logger.warn(TAG, "loc:no_provider");
            LocationInfo last = pickLastKnownLocation(true);
            if (last != null) return last;
            LocationInfo spLoc = readSavedLocation();
            if (spLoc != null) return spLoc;
            return null;
        }

        // When the switch check fails, null is returned without the cached fallbacks used on the
        // no-provider path.
        if (!isLocationSwitchOn()) {
            Logger.debug(TAG, "loc:req:fail:po");
            return null;
        }

        currentProvider.set(provider);
        CountDownLatch latch = new CountDownLatch(1);
        // latchRef must hold this latch before the task is posted, since LocationRequestTask
        // releases whatever latchRef holds if registration fails.
        latchRef.set(latch);
        LocationListener listener = new LocationLatchListener(this, latch);
        listenerRef.set(listener);
        try {
            long start = System.currentTimeMillis();
            // 确保 Handler 已初始化
            int timeoutMs;

            try {
                ensureHandlerThread();

                final String fProvider = currentProvider.get();
                final LocationListener fListener = listenerRef.get();

                if (locationManager != null && fProvider != null && fListener != null) {
                    // 检查Provider是否仍然可用
                    if (isProviderEnabled(fProvider)) {
                        // Registration runs on the handler thread because requestLocationUpdates
                        // without a Looper argument delivers callbacks on the registering thread's
                        // looper. The current thread is about to block in await.
                        locationHandler.post(new LocationRequestTask(this, fProvider, fListener));
                    } else {
                        Logger.warn(TAG, "loc:req_err:provider_disabled:" + fProvider);
                        // Releasing the latch makes the await below return true at once. The
                        // request then ends at the lastLocation check instead of waiting for the
                        // timeout.
                        releaseLatch(latchRef.get());
                    }
                } else {
                    Logger.warn(TAG, "loc:req_err:null_param");
                    releaseLatch(latchRef.get());
                }
            } catch (Throwable t) {
                Logger.warn(TAG, "loc:req_err:" + t.getMessage());
                releaseLatch(latchRef.get());
            }

            // GPS waits 8000 ms, network and any other name 5000 ms, and passive 2000 ms. The
            // default label shares the network branch.
            switch (provider) {
                case LocationManager.GPS_PROVIDER:
                    timeoutMs = 8*1000;
                    break;
                case LocationManager.NETWORK_PROVIDER:
                default:
                    timeoutMs = 5*1000;
                    break;
                case LocationManager.PASSIVE_PROVIDER:
                    timeoutMs = 2*1000;
                    break;
            }

            // Returns true once the latch was counted down, by the listener or by a failure path,
            // and false when the timeout passed first.
            boolean ok = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            long elapsedSec = Math.abs(System.currentTimeMillis() - start) / 1000;
            if (ok) {
                // lastLocation is not reset before the request, so after an early release this can
                // be an older fix.
                LocationInfo info = lastLocation.get();
                if (info != null) {
                    Logger.debug(TAG, "loc:req_ok:time=" + elapsedSec + "s");
                    return info;
                }
                Logger.warn(TAG, "loc:req:fail:latch_ok:cache_null");
                return null;
            }
            Logger.warn(TAG, "loc:req_timeout:" + provider + ":" + elapsedSec + "s");

            // 超时后先尝试兜底，再决定是否换 provider
            LocationInfo last = pickLastKnownLocation(true);
            if (last != null) return last;

            // Only the first call retries. The recursive call passes the timed-out provider as
            // excluded, so the depth is at most two. Example: passive times out after 2 s, and the
            // retry skips passive and uses network if it is enabled.
            if (excluded == null) {
                Logger.debug(TAG, "loc:req_retry");
                return requestSingleLocation(provider);
            }

            return null;
        } catch (InterruptedException e) {
            Logger.warn(TAG, "loc:err:interrupted:" + e.getMessage());
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // 单次请求结束后：停止监听并释放资源
            removeListener(listener);
            // cleanup also counts down the latch and nulls the shared refs. The explicit
            // removeListener above still matters after a retry, because the retry's finally has
            // already cleared listenerRef.
            cleanup();
        }
    }

    /**
     * Compares the last-known fixes of enabled providers and returns the winner only if it is
     * under 300000 ms old.
     */
    private LocationInfo pickLastKnownLocation(boolean allowPo) {
        try {
            Location best = null;
            for (String p : PROVIDERS) {
                try {
                    if (isProviderEnabled(p)) {
                        Location l = queryLastLocation(locationManager, p);
                        if (l != null) Logger.debug(TAG, "loc:lk:" + p + ":ok");
                        if (l != null) {
                            if (best == null) best = l;
                            else {
                                // A fix more than 2 minutes newer replaces best regardless of
                                // accuracy, and one more than 2 minutes older never does. Within 2
                                // minutes, accuracy 10 replaces 30, and a newer fix at 150
                                // replaces 30 because it is only 120 worse.
                                long dt = l.getTime() - best.getTime();
                                if (dt > 120000L || dt < -120000L) {
                                    if (dt > 0) best = l;
                                } else {
                                    float acc = l.getAccuracy() - best.getAccuracy();
                                    if (acc < 0 || (dt > 0 && acc <= 200.0f)) {
                                        best = l;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.warn(TAG, "loc:lk:" + p + ":err:" + e.getMessage());
                }
            }

            if (best != null) {
                long age = Math.abs(System.currentTimeMillis() - best.getTime());
                // Accepts any fix younger than 300000 ms. Math.abs also counts future-dated fixes
                // by their distance from now.
                if (age < 40000L || age < 300000L) {
                    Logger.debug(TAG, "loc:lk:valid:age=" + age + "ms,provider=" + best.getProvider());
                    return toLocationInfo(best);
                }
                Logger.debug(TAG, "loc:lk:old:age=" + age + "ms");
            } else {
                Logger.debug(TAG, "loc:lk:null");
            }
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:lk:err:"), TAG);
        }
        return null;
    }

    /**
     * Uses the manager it is given but caches by provider name alone, for 2 s.
     */
    public Location queryLastLocation(LocationManager lm, String provider) {
        if (lm == null || provider == null) { Logger.warn(TAG, "loc:get:null_param"); return null; }
        long now = System.currentTimeMillis();
        LocationCacheEntry cached = locationCache.get(provider);
        // A cached null is returned too, so a provider without a fix is not asked again within 2
        // s.
        if (cached != null && Math.abs(now - cached.time) < 2000L) {
            Logger.debug(TAG, "loc:hit:" + provider);
            return cached.location;
        }
        Location last = null;
        try {
            // When the switch is off, no platform call is made and null is cached as the result.
            if (isLocationSwitchOn()) {
                last = lm.getLastKnownLocation(provider);
            }
            Logger.debug(TAG, "loc:call:" + provider + ":ret=" + (last != null));
        } catch (SecurityException se) {
            Logger.warn(TAG, "loc:err:perm:" + provider + ":" + se.getMessage());
        } catch (Throwable t) {
            p_2.w(t, p_2.i("loc:err:", provider, ":"), TAG);
        }
        // Failures also store a null entry, so a failing provider is only retried after 2 s.
        locationCache.put(provider, new LocationCacheEntry(last, now));
        return last;
    }

    private void removeListener(LocationListener listener) {
        try {
            if (locationManager != null && listener != null) {
                locationManager.removeUpdates(listener);
            }
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:err:remove_updates:"), TAG);
        }
    }

    /**
     * Memory, the passive flag and the dispatch happen before persisting, so a failed preference
     * write still leaves the fix usable in memory.
     */
    public static void saveLocation(LocationUtils utils, LocationInfo info) {
        if (info == null) {
            Logger.warn(TAG, "loc:err:cache_null");
            return;
        }
        Logger.debug(TAG, "loc:cache:updating");
        utils.lastLocation.set(info);
        utils.allowPassive.set(true);
        // 分发位置更新消息
        MessageDispatcher.getInstance().dispatch(1502, info);
        try {

            JSONObject obj = new JSONObject();
            obj.put("lat", info.latitude);
            obj.put("lng", info.longitude);
            obj.put("acc", info.accuracy);
            obj.put("alt", info.altitude);
            obj.put("bearing", info.bearing);
            obj.put("speed", info.speed);
            obj.put("time", info.time);
            obj.put("fetch", info.fetchTime);
            // Null is replaced by an empty string because JSONObject.put with a null value removes
            // the key.
            obj.put("provider", info.provider == null ? "" : info.provider);
            obj.put("mock", info.mock);
            String json = obj.toString();
            Logger.debug(TAG, "loc:sp:saving:data=" + json);
            SharedPrefsManager.getInstance().putString(FILE, json);
            Logger.debug(TAG, "loc:sp:saved");
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:sp:save:err:"), TAG);
        }
        Logger.debug(TAG, "loc:cache:updated");
    }

    public static void releaseLatchFor(LocationUtils utils, CountDownLatch latch) {
        releaseLatch(latch);
    }

    /**
     * Counting down only while the count is above zero lets the task, the request and cleanup all
     * release the same latch without effect after the first.
     */
    private static void releaseLatch(CountDownLatch latch) {
        try {
            if (latch != null && latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:signal:err:"), TAG);
        }
    }

    /**
     * Runs in every finally of requestSingleLocation. Releasing the latch wakes any thread still
     * waiting on it.
     */
    private void cleanup() {
        try {
            removeListener(listenerRef.get());
            releaseLatch(latchRef.get());
            latchRef.set(null);
            listenerRef.set(null);
            currentProvider.set(null);
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:err:cleanup:"), TAG);
        }
    }

    private static void clearSpCache() {
        try {
            SharedPrefsManager.getInstance().remove(FILE);
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:sp:clear:err:"), TAG);
        }
    }

    /**
     * Deletes the stored copy and returns null when lat and lng are both 0, when no positive
     * timestamp exists, or when it is older than 24 h. Parse errors return null but keep the data.
     */
    public LocationInfo readSavedLocation() {
        try {
            String json = SharedPrefsManager.getInstance().getString(FILE, null);
            if (TextUtils.isEmpty(json)) return null;

            JSONObject o = new JSONObject(json);
            LocationInfo info = new LocationInfo();
            info.latitude = o.optDouble("lat", 0);
            info.longitude = o.optDouble("lng", 0);
            info.accuracy = o.optDouble("acc", 0);
            info.altitude = o.optDouble("alt", 0);
            info.bearing = o.optDouble("bearing", 0);
            info.speed = o.optDouble("speed", 0);
            info.time = o.optLong("time", 0);
            info.fetchTime = o.optLong("fetch", 0);
            info.provider = o.optString("provider", "");
            info.mock = o.optBoolean("mock", false);

            if (info.latitude == 0 && info.longitude == 0) {
                clearSpCache();
                return null;
            }

            // Example: fetch 0 and time 1000 uses 1000. If both are 0 or negative, the entry is
            // cleared.
            long tsForCache = info.fetchTime > 0 ? info.fetchTime : info.time;
            if (tsForCache <= 0) {
                clearSpCache();
                return null;
            }
            long ageMs = Math.abs(System.currentTimeMillis() - tsForCache);
            // The limit is 86,400,000 ms.
            if (ageMs > 24 * 60 * 60 * 1000L) {
                Logger.debug(TAG, "loc:sp:expired:age_s=" + (ageMs / 1000));
                clearSpCache();
                return null;
            }

            return info;
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:sp:err:"), TAG);
            return null;
        }
    }

    // 确保定位处理线程已初始化
    private void ensureHandlerThread() {
        // Double-checked with a volatile field. A dead thread is replaced with a new thread and a
        // new handler.
        if (locationThread == null || !locationThread.isAlive()) {
            synchronized (this) {
                if (locationThread == null || !locationThread.isAlive()) {
                    locationThread = new android.os.HandlerThread("jg" + "_c_location");
                    locationThread.start();
                    // getLooper waits until the started thread has prepared its looper, so the
                    // handler is bound to that thread.
                    locationHandler = new Handler(locationThread.getLooper());
                }
            }
        }
    }

    private static boolean isLocationSwitchOn() {
        try {
            // Any failure, including a null result failing to unbox, counts as on.
            return (Boolean) SwitchManager.getInstance().check(1502, true, true, true, false, false);
        } catch (Throwable ignore) { return true; }
    }

    private void scheduleBackgroundTask() {
        // compareAndSet lets one caller submit. Others log and return until bgRunnable's finally
        // resets the flag.
        if (!bgRunning.compareAndSet(false, true)) {
            Logger.debug(TAG, "loc:bg:skip:running");
            return;
        }
        TaskScheduler.getInstance().submit(bgRunnable, TaskType.LIGHT_TASK);
    }
}
