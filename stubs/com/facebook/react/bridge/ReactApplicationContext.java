/*
 * Stand-in for React Native's ReactApplicationContext (host not served): the context that the host
 * hands to every module. It keeps the current activity and lifecycle state, passes the host's
 * lifecycle and activity results on to the listeners, finds the modules that the host registered,
 * and keeps the events that modules emit to JavaScript in emittedEvents.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
  public final List<Object[]> emittedEvents = new ArrayList<>();
  private Activity currentActivity;
  private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;

  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }

  public Activity getCurrentActivity() { return currentActivity; }
  public LifecycleState getLifecycleState() { return lifecycleState; }
  public boolean hasActiveReactInstance() { return true; }
  public void runOnUiQueueThread(Runnable runnable) { UiThreadUtil.runOnUiThread(runnable); }
  public void addLifecycleEventListener(LifecycleEventListener listener) { lifecycleListeners.add(listener); }
  public void removeLifecycleEventListener(LifecycleEventListener listener) { lifecycleListeners.remove(listener); }
  public void addActivityEventListener(ActivityEventListener listener) { activityListeners.add(listener); }
  public void removeActivityEventListener(ActivityEventListener listener) { activityListeners.remove(listener); }

  public void registerNativeModules(List<NativeModule> modules) { nativeModules.addAll(modules); }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : nativeModules) if (type.isInstance(module)) return type.cast(module);
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (name, data) -> emittedEvents.add(new Object[] {name, data});
    return (T) emitter;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    lifecycleState = LifecycleState.RESUMED;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    currentActivity = null;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
  }
}
