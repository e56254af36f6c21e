/*
 * Bridges a push SDK to React Native for an employee app: JS calls to bind, clear, setAuthorized,
 * suppress, hasOpened and takeOpened are posted to the main looper, where the module's state is
 * kept. Bind and clear chain SDK calls as CompletableFutures. Each call takes a sequence number
 * and parks a future in WAITING until acknowledge() hands back the SDK's reply, with a timeout and
 * limited retries. A generation counter, bumped by bind, clear and suppress, marks results of an
 * earlier run as stale. Notification taps flow through handleOpenIntent and opened into the shared
 * OpenedNotificationStore, and a data-less event tells JS to fetch the item with takeOpened.
 */
package com.selsarix.mrPro.push;

import employeepush.OpenedNotification;
import employeepush.OpenedNotificationStore;
import employeepush.PushSdkException;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

import org.json.JSONObject;

public final class EmployeePushModule extends ReactContextBaseJavaModule {
  /**
   * Main-looper handler that ReactMethods, SDK replies, timeouts and connection probes post to, so
   * their steps run one at a time on one thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private final Context context;
  /**
   * Static so sequence numbers stay unique across module instances; incrementAndGet makes the
   * first one 1001.
   */
  private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);
  // Pending SDK operations keyed by their sequence number, completed from acknowledge().
  private static final ConcurrentHashMap<Integer, CompletableFuture<JPushMessage>> WAITING = new ConcurrentHashMap<>();
  /**
   * Static weak reference so the static opened and notifyOpened can reach the newest React context
   * without holding it alive; each new module replaces it.
   */
  private static WeakReference<ReactApplicationContext> pushContext = new WeakReference<>(null);
  /**
   * Set once this instance has called JPushInterface.init. runSetAuthorized only resumes or stops
   * push when it is set, and runClear initializes the SDK first when it is not.
   */
  private boolean initialized = false;
  /**
   * True while a bind or clear chain runs. It is reset by a result whose generation is still
   * current, or by suppress, which supersedes the running chain.
   */
  private boolean busy = false;
  // Bumped on every bind/clear/suppress so that stale asynchronous results are discarded.
  private int generation = 0;

  public EmployeePushModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    pushContext = new WeakReference<>(reactContext);
  }

  @Override public String getName() { return "EmployeePush"; }

  /**
   * Looks for the payload in two intent extras, then in the data URI if it starts with a brace.
   * Runtime failures are swallowed so a malformed intent cannot break the caller.
   */
  public static void handleOpenIntent(Context context, Intent intent) {
    if (intent == null) return;
    try {
      String extras = intent.getStringExtra("JMessageExtra");
      if (extras == null) extras = intent.getStringExtra("cn.jpush.android.EXTRA");
      if (extras == null && intent.getData() != null && intent.getData().toString().startsWith("{")) {
        extras = intent.getData().toString();
      }
      if (extras != null) {
        opened(context, extras, intent.getStringExtra("cn.jpush.android.MSG_ID"));
      }
    } catch (RuntimeException ignored) {}
  }

  /**
   * Bound defaults to false and authorized to true, so a fresh install may not display anything
   * until a bind succeeds.
   */
  public static boolean mayDisplay(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("employee_push", Context.MODE_PRIVATE);
    return prefs.getBoolean("bound", false) && prefs.getBoolean("authorized", true);
  }

  /**
   * Returns true only when a new, well-formed tap was queued. Taps that are not bound or
   * authorized, oversized, unparsable, of another type or duplicate all return false.
   */
  public static boolean opened(Context context, String raw, String messageId) {
    if (!mayDisplay(context)) return false;
    long now = SystemClock.elapsedRealtime();
    OpenedNotification candidate = null;
    // Payloads over 8192 characters, or null, leave candidate null, and the locked block then
    // returns false.
    if (raw != null && raw.length() <= 8192) {
      try {
        JSONObject value = new JSONObject(raw);
        String openId = messageId;
        if (openId == null || openId.isEmpty()) openId = value.optString("msg_id", "");
        // The payload may wrap the extras up to two levels deep, as an object or as a JSON string.
        for (int i = 0; i < 2; i++) {
          // The first key is preferred over n_extras. For example,
          // {"n_extras":"{\"type\":\"VENUE_NOTICE\"}"} unwraps the string on the first pass, and
          // the second pass finds no nesting and breaks.
          Object nested = value.opt("cn.jpush.android.EXTRA");
          if (nested == null) nested = value.opt("n_extras");
          if (nested instanceof JSONObject) value = (JSONObject) nested;
          else if (nested instanceof String) value = new JSONObject((String) nested);
          else break;
        }
        String type = value.optString("type", "");
        boolean appointmentOpen = type.equals("APPOINTMENT") || type.equals("APPOINTMENT_CANCEL") || type.equals("APPOINTMENT_EDIT");
        boolean venueOpen = type.equals("VENUE_COMPLETE") || type.equals("VENUE_TIMEOUT") || type.equals("VENUE_NOTICE") || type.equals("VENUE_ARRANGE");
        // Only the three appointment and four venue types are accepted; anything else is dropped.
        if (!appointmentOpen && !venueOpen) return false;
        Object orderValue = value.opt("orderId");
        // Only string, Long or Integer ids count. A double such as 12.5 becomes "", which then
        // fails the digit check.
        String orderId = orderValue instanceof String || orderValue instanceof Long || orderValue instanceof Integer ? String.valueOf(orderValue) : "";
        // Appointment taps need a numeric id of 1 to 24 digits. Venue taps keep going with an
        // empty id instead.
        if (appointmentOpen && !orderId.matches("[0-9]{1,24}")) return false;
        if (!orderId.matches("[0-9]{1,24}")) orderId = "";
        // A missing or irregular id falls back to type and order. For example, APPOINTMENT with
        // order 42 becomes "APPOINTMENT:42", so repeat taps for one order collapse in the dedupe
        // window.
        if (openId == null || !openId.matches("[a-zA-Z0-9_-]{1,128}")) openId = type + ":" + orderId;
        candidate = new OpenedNotification(type, orderId, openId, now);
      } catch (Exception ignored) {}
    }
    OpenedNotificationStore store = OpenedNotificationStore.INSTANCE;
    // Locked because opened may run on any thread while runTakeOpened reads and clears pending on
    // the main thread.
    synchronized (store) {
      if (candidate == null) return false;
      Iterator<Map.Entry<String, Long>> iterator = store.seen.entrySet().iterator();
      while (iterator.hasNext()) if (now - iterator.next().getValue() > 120000) iterator.remove();
      if (store.seen.containsKey(candidate.key)) return false;
      store.seen.put((String) candidate.key, now);
      // Caps the table at 128 keys by removing whichever key the iterator yields first.
      while (store.seen.size() > 128) {
        Object oldest = store.seen.keySet().iterator().next();
        store.seen.remove(oldest);
      }
      // Only one tap is held; a newer one replaces one JS has not yet taken.
      store.pending = candidate;
    }
    Log.i("EmployeePushStatus", "notification_open_queued");
    MAIN.post(() -> notifyOpened());
    return true;
  }

  /**
   * Replies for unknown or already timed-out sequences find no future and are ignored. Completion
   * is posted to the main thread, where the chains' follow-up steps run.
   */
  public static void acknowledge(JPushMessage message) {
    CompletableFuture<JPushMessage> future = WAITING.remove(message.getSequence());
    if (future == null) {
      return;
    }
    MAIN.post(() -> completeFromMessage(message, future));
  }

  @ReactMethod public void addListener(String eventName) {}
  @ReactMethod public void removeListeners(double count) {}

  @Override public void invalidate() {
    // Clears the reference only if it still points at this module's context, so a newer module
    // registered since is left alone.
    if (pushContext.get() == getReactApplicationContext()) pushContext = new WeakReference<>(null);
    super.invalidate();
  }

  private static void notifyOpened() {
    ReactApplicationContext reactContext = pushContext.get();
    // Without an active instance the event is skipped but pending is kept, so hasOpened,
    // takeOpened or a later successful bind can still deliver it.
    if (reactContext != null && reactContext.hasActiveReactInstance() && mayDisplay(reactContext)
        && OpenedNotificationStore.INSTANCE.hasPending(SystemClock.elapsedRealtime())) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("EmployeePushOpened", null);
    }
  }

  @ReactMethod public void bind(String userId, Promise promise) {
    MAIN.post(() -> runBind(userId, promise));
  }

  private void runBind(String userId, Promise promise) {
    // Aliases must be 1 to 40 letters, digits or underscores; a null userId would throw here.
    if (!userId.matches("[a-zA-Z0-9_]{1,40}")) {
      promise.reject("PUSH_ALIAS", "推送账号无效");
      return;
    }
    if (!context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).getBoolean("authorized", true)) {
      promise.reject("PUSH_AUTH", "推送授权已关闭");
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences("employee_push", Context.MODE_PRIVATE);
    // Elapsed goes negative if the wall clock moved back, which the check below treats as not
    // recent. Rebinding the same alias within 60 s, e.g. 30 s later, resolves at once with
    // tagsVerified false and makes no SDK calls.
    long elapsed = System.currentTimeMillis() - prefs.getLong("last_bind_at", 0L);
    if (mayDisplay(context) && userId.equals(prefs.getString("cached_alias", ""))
        && elapsed >= 0 && elapsed < 60_000) {
      Log.i("EmployeePushStatus", "bind_throttled");
      resolveBinding(promise, false);
      return;
    }
    // Checked after the throttle, so a throttled repeat succeeds even while another bind runs.
    if (busy) {
      promise.reject("PUSH_BUSY", "推送绑定正在进行");
      return;
    }
    busy = true;
    // Marks the module unbound for the duration, so taps arriving mid-bind are refused and the
    // throttle cache is dropped.
    display(false);
    int currentGeneration = generation + 1;
    generation = currentGeneration;
    AtomicReference<String> phase = new AtomicReference<>("resume");
    Log.i("EmployeePushStatus", "bind_started");
    JCollectionAuth.setAuth(context, true);
    JPushInterface.setDebugMode(false);
    JPushInterface.init(context);
    initialized = true;
    // Persisted so a later process's runClear knows the SDK was used even if bound was never set.
    context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).edit().putBoolean("sdk_initialized", true).apply();
    JPushInterface.resumePush(context);
    // Waits for a connection, then reads the current alias. A read error counts as a mismatch
    // rather than a failure, so bindWithReuse then sets the alias.
    connected(currentGeneration)
      .thenCompose(ignored -> {
        phase.set("get_alias");
        return acknowledged(currentGeneration, sequence -> JPushInterface.getAlias(context, sequence));
      })
      .handle((aliasResult, aliasError) ->
        aliasError == null && userId.equals(aliasResult.getAlias()))
      .thenCompose(aliasMatch -> bindWithReuse(currentGeneration, phase, userId, aliasMatch))
      .whenComplete((tagsVerified, throwable) -> postBindResult(currentGeneration, prefs, promise, tagsVerified, userId, throwable, phase));
  }

  @ReactMethod public void clear(Promise promise) {
    MAIN.post(() -> runClear(promise));
  }

  private void runClear(Promise promise) {
    // Drops any queued or remembered taps before the new generation invalidates running chains.
    OpenedNotificationStore.INSTANCE.clear();
    int currentGeneration = generation + 1;
    generation = currentGeneration;
    boolean hadIdentity = context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).getBoolean("sdk_initialized", false)
      || context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).getBoolean("bound", false);
    display(false);
    // Nothing was ever set up, so push is just stopped and the promise resolves without any SDK
    // round trips.
    if (!initialized && !hadIdentity) {
      JPushInterface.stopPush(context);
      promise.resolve(null);
      return;
    }
    if (!initialized) {
      JPushInterface.setDebugMode(false);
      JPushInterface.init(context);
      initialized = true;
    }
    busy = true;
    JPushInterface.clearAllNotifications(context);
    JPushInterface.resumePush(context);
    // Deletes the alias, cleans tags, reads the alias back, checks it is empty, then reads the
    // tags. postClearResult requires that tag set to be empty.
    connected(currentGeneration)
      .thenCompose(ignored -> acknowledged(currentGeneration, sequence -> JPushInterface.deleteAlias(context, sequence)))
      .thenCompose(value -> clearAcknowledged(currentGeneration, value))
      .thenCompose(value -> acknowledgeAliasCleared(currentGeneration, value))
      .thenCompose(value -> verifyAliasCleared(currentGeneration, value))
      .whenComplete((value, throwable) -> postClearResult(currentGeneration, promise, value, throwable));
  }

  private CompletionStage<JPushMessage> verifyAliasCleared(int currentGeneration, JPushMessage value) {
    // A leftover alias fails the chain, which postClearResult reports as a failure and answers by
    // stopping push.
    if (value.getAlias() != null && !value.getAlias().isEmpty()) return failed("推送解绑回读不一致");
    return acknowledged(currentGeneration, sequence -> JPushInterface.getAllTags(context, sequence));
  }

  private CompletionStage<JPushMessage> clearAcknowledged(int currentGeneration, JPushMessage ignored) {
    return acknowledged(currentGeneration, sequence -> JPushInterface.cleanTags(context, sequence));
  }

  private CompletionStage<JPushMessage> acknowledgeAliasCleared(int currentGeneration, JPushMessage value) {
    return acknowledged(currentGeneration, sequence -> JPushInterface.getAlias(context, sequence));
  }

  private void postClearResult(int currentGeneration, Promise promise, JPushMessage value, Throwable throwable) {
    MAIN.post(() -> {
      // A superseded run counts as failed. It still settles its promise, as a rejection, but
      // leaves busy and the push service to the newer run.
      boolean ok = currentGeneration == generation && throwable == null
        && value.getTags() != null && value.getTags().isEmpty();
      if (currentGeneration == generation) {
        // A revoked authorization stops push again once the clear no longer needs it.
        if (!ok || !context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).getBoolean("authorized", true)) {
          JPushInterface.stopPush(context);
        }
        busy = false;
      }
      Log.i("EmployeePushStatus", "clear_verified=" + ok + (ok ? "" : " reason=" + failureKind(throwable)));
      if (ok) promise.resolve(null);
      else promise.reject("PUSH_CLEAR", "推送解绑未确认，服务已停止");
    });
  }

  /**
   * Writing false also drops the cached alias and bind time, so the next bind cannot be throttled.
   */
  private void display(boolean bound) {
    SharedPreferences.Editor editor = context.getSharedPreferences("employee_push", Context.MODE_PRIVATE)
      .edit().putBoolean("bound", bound);
    if (!bound) editor.remove("cached_alias").remove("last_bind_at");
    editor.apply();
  }

  private static <T> CompletableFuture<T> failed(String message) {
    CompletableFuture<T> value = new CompletableFuture<>();
    value.completeExceptionally(new IllegalStateException(message));
    return value;
  }

  @ReactMethod public void setAuthorized(boolean value, Promise promise) {
    MAIN.post(() -> runSetAuthorized(value, promise));
  }

  private void runSetAuthorized(boolean value, Promise promise) {
    // Revoking clears queued taps and the throttle cache but keeps bound, since mayDisplay already
    // reads the authorized flag.
    JCollectionAuth.setAuth(context, value);
    context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).edit().putBoolean("authorized", value).apply();
    if (!value) {
      OpenedNotificationStore.INSTANCE.clear();
      context.getSharedPreferences("employee_push", Context.MODE_PRIVATE).edit()
        .remove("cached_alias").remove("last_bind_at").apply();
    }
    if (initialized) {
      if (value) JPushInterface.resumePush(context);
      else JPushInterface.stopPush(context);
    }
    promise.resolve(null);
  }

  @ReactMethod public void hasOpened(Promise promise) {
    MAIN.post(() -> resolveHasOpened(promise));
  }

  private void resolveHasOpened(Promise promise) {
    // Resolves false whenever display is not allowed, regardless of what the store holds.
    promise.resolve(mayDisplay(context)
        && OpenedNotificationStore.INSTANCE.hasPending(SystemClock.elapsedRealtime()));
  }

  @ReactMethod public void suppress(Promise promise) {
    MAIN.post(() -> runSuppress(promise));
  }

  private void runSuppress(Promise promise) {
    OpenedNotificationStore.INSTANCE.clear();
    // Supersedes any running bind or clear so their late results are discarded, frees the module
    // for the next bind, and marks the module unbound.
    generation++;
    busy = false;
    display(false);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels every notification this app is showing, not only push ones.
    if (manager != null) manager.cancelAll();
    Log.i("EmployeePushStatus", "delivery_suppressed");
    promise.resolve(null);
  }

  @ReactMethod public void takeOpened(Promise promise) {
    MAIN.post(() -> runTakeOpened(promise));
  }

  private void runTakeOpened(Promise promise) {
    OpenedNotification notification = null;
    if (mayDisplay(context)) {
      OpenedNotificationStore store = OpenedNotificationStore.INSTANCE;
      long now = SystemClock.elapsedRealtime();
      // Taking and clearing happen under one lock, so of two racing calls only one gets the item
      // and the other resolves null.
      synchronized (store) {
        if (store.hasPending(now)) {
          notification = store.pending;
          store.pending = null;
        }
      }
    }
    if (notification == null) {
      promise.resolve(null);
      return;
    }
    WritableMap result = Arguments.createMap();
    result.putString("type", (String) notification.type);
    result.putString("orderId", (String) notification.orderId);
    Log.i("EmployeePushStatus", "notification_open_taken");
    promise.resolve(result);
  }

  private static void completeFromMessage(JPushMessage value, CompletableFuture<JPushMessage> future) {
    // An error code of zero is success; any other code fails the future as a PushSdkException
    // carrying that code.
    if (value.getErrorCode() == 0) {
      future.complete(value);
    } else {
      future.completeExceptionally(new PushSdkException(value.getErrorCode()));
    }
  }

  // Completes once the push connection is up, or fails after 30 seconds or on an account switch.
  private CompletableFuture<Void> connected(int currentGeneration) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // With a 250 ms poll and a 30 s deadline, about 120 checks run before the 6002 failure.
    long deadline = SystemClock.elapsedRealtime() + 30_000;
    // One-element array lets the lambda reschedule itself.
    Runnable[] probe = new Runnable[1];
    probe[0] = () -> {
      if (currentGeneration != generation) {
        future.completeExceptionally(new IllegalStateException("推送账号已切换"));
      } else if (JPushInterface.getConnectionState(context)) {
        future.complete(null);
      } else if (SystemClock.elapsedRealtime() >= deadline) {
        // Reported as 6002 so that acknowledged treats a connect timeout like an SDK timeout and
        // retries it.
        future.completeExceptionally(new PushSdkException(6002));
      } else {
        MAIN.postDelayed(probe[0], 250);
      }
    };
    MAIN.post(probe[0]);
    return future;
  }

  // Runs an SDK operation once connected, retrying once on timeout (6002) or rate limiting (6021/6022).
  private CompletableFuture<JPushMessage> acknowledged(int currentGeneration, IntConsumer command) {
    return connected(currentGeneration)
      .thenCompose(ignored -> operation(command))
      .handle((value, failure) -> {
        // Each branch returns a future, and the final thenCompose flattens them into one result.
        if (failure == null) return CompletableFuture.completedFuture(value);
        Throwable cause = failure;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof PushSdkException && currentGeneration == generation) {
          int code = ((PushSdkException) cause).errorCode;
          if (code == 6002) {
            // One retry after reconnecting; a failure of that retry propagates unchanged.
            return connected(currentGeneration).thenCompose(ready -> operation(command));
          }
          if (code == 6021 || code == 6022) {
            // Rate limiting waits 20 s, and the wait fails instead if the generation changed
            // meanwhile.
            CompletableFuture<Void> delay = new CompletableFuture<>();
            MAIN.postDelayed(() -> {
              if (currentGeneration == generation) {
                delay.complete(null);
              } else {
                delay.completeExceptionally(new IllegalStateException("推送账号已切换"));
              }
            }, 20_000);
            return delay
              .thenCompose(ready -> connected(currentGeneration))
              .thenCompose(ready -> operation(command));
          }
        }
        CompletableFuture<JPushMessage> failed = new CompletableFuture<>();
        failed.completeExceptionally(failure);
        return failed;
      })
      .thenCompose(value -> value);
  }

  private CompletableFuture<JPushMessage> operation(IntConsumer command) {
    // The future is registered before the command runs, so an immediate acknowledge can find it.
    int sequence = SEQUENCE.incrementAndGet();
    CompletableFuture<JPushMessage> future = new CompletableFuture<>();
    WAITING.put(sequence, future);
    Runnable timeout = () -> {
      if (WAITING.remove(sequence, future)) {
        future.completeExceptionally(new PushSdkException(6002));
      }
    };
    // After 22 s with no reply the operation fails as 6002, which acknowledged retries once.
    MAIN.postDelayed(timeout, 22_000);
    // Whatever completes the future, the timeout and the table entry are both removed.
    future.whenComplete((ignored, throwable) -> {
      MAIN.removeCallbacks(timeout);
      WAITING.remove(sequence, future);
    });
    try {
      command.accept(sequence);
    } catch (Exception failure) {
      // A synchronous throw from the SDK call fails the future instead of escaping.
      future.completeExceptionally(failure);
    }
    return future;
  }

  private CompletableFuture<JPushMessage> setAlias(int currentGeneration, String alias, boolean retry) {
    return acknowledged(currentGeneration, sequence -> JPushInterface.setAlias(context, sequence, alias))
      .handle((value, failure) -> {
        if (failure == null) {
          return CompletableFuture.completedFuture(value);
        }
        // Retries only once: the retry passes false and is skipped for a superseded generation. It
        // stacks on acknowledged's own retries.
        if (!retry || currentGeneration != generation) {
          CompletableFuture<JPushMessage> rejected = new CompletableFuture<>();
          rejected.completeExceptionally(failure);
          return rejected;
        }
        CompletableFuture<Void> delay = new CompletableFuture<>();
        MAIN.postDelayed(() -> delay.complete(null), 1500);
        return delay.thenCompose(ready -> setAlias(currentGeneration, alias, false));
      })
      .thenCompose(value -> value);
  }

  private void postBindResult(int currentGeneration, SharedPreferences prefs,
                              Promise promise, Boolean tagsVerified, String userId, Throwable throwable,
                              AtomicReference<String> phase) {
    MAIN.post(() -> {
      // busy is reset only by the current run, so a stale result cannot unlock a newer bind.
      if (currentGeneration == generation) busy = false;
      if (throwable == null && currentGeneration == generation) {
        display(true);
        Log.i("EmployeePushStatus", "bind_verified=true");
        // Now that mayDisplay is true, lets JS learn of a tap queued before the bind started.
        notifyOpened();
        prefs.edit().putString("cached_alias", userId)
          .putLong("last_bind_at", System.currentTimeMillis()).apply();
        resolveBinding(promise, Boolean.TRUE.equals(tagsVerified));
        return;
      }
      Log.i("EmployeePushStatus", "bind_verified=false phase=" + phase.get()
        + " reason=" + (currentGeneration != generation ? "account_changed" : failureKind(throwable)));
      promise.reject("PUSH_BIND", "推送别名绑定未确认");
    });
  }

  private CompletionStage<Boolean> bindWithReuse(int currentGeneration, AtomicReference<String> phase,
                                                 String userId, Boolean aliasMatches) {
    // Fails fast if a newer bind, clear or suppress started while the alias was being read.
    if (currentGeneration != generation) return failed("推送账号已切换");
    // A matching alias is reused without touching tags, so tagsVerified resolves false.
    if (aliasMatches) {
      Log.i("EmployeePushStatus", "bind_reused_alias");
      return CompletableFuture.completedFuture(false);
    }
    phase.set("set_alias");
    return setAlias(currentGeneration, userId, true)
      .thenCompose(alias -> {
        phase.set("set_tags");
        return acknowledged(currentGeneration, sequence ->
          JPushInterface.setTags(context, sequence, Collections.singleton(userId))
        ).handle((tags, failure) -> {
          // Tag failures are logged but do not fail the bind; they only make tagsVerified false.
          if (failure != null) {
            Log.i("EmployeePushStatus", "tags_pending reason=" + failureKind(failure));
            return false;
          }
          return true;
        });
      });
  }

  private static String failureKind(Throwable failure) {
    // Null means the chain completed but a read-back check did not hold, e.g. tags not empty after
    // clear. Otherwise PushSdkException 6002 gives "sdk_6002".
    if (failure == null) return "readback_mismatch";
    Throwable cause = failure;
    while (cause.getCause() != null) cause = cause.getCause();
    if (cause instanceof PushSdkException) return "sdk_" + ((PushSdkException) cause).errorCode;
    return "operation_cancelled_or_failed";
  }

  private void resolveBinding(Promise promise, boolean tagsVerified) {
    WritableMap result = Arguments.createMap();
    result.putBoolean("success", true);
    // aliasVerified is always true here, for the throttled, reused and newly set cases alike.
    // registered reflects only whether the SDK has a registration id.
    result.putBoolean("aliasVerified", true);
    result.putBoolean("tagsVerified", tagsVerified);
    String registrationId = JPushInterface.getRegistrationID(context);
    result.putBoolean("registered", registrationId != null && !registrationId.isEmpty());
    promise.resolve(result);
  }
}
