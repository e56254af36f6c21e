/*
 * Answers method calls for MainActivity, with handlerId choosing which group of method names an
 * instance serves: 0 one-key login, 1 bringing the app forward, 2 vibration, 3 memory figures, and
 * any other id the work reminder service, notification probe and power settings calls. Each branch
 * compares call.a with a name and, on a match, casts result to i_2 and replies by calling c with a
 * value; a name that doesn't match gets a() instead. The one exception is oneKeyLogin, which hands
 * result to the activity's phoneAuthHelper without replying here. No state is kept beyond the
 * activity and the id.
 */
package com.selsarix.mrPro;

import app.notification.ProbeHelper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.widget.Toast;

import com.selsarix.mrPro.notification.WorkReminderForegroundService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import r5.i_2;

import s5.m_2;
import s5.n_2;
import s5.o_2;

import notification.NotificationDispatcher;
import notification.NotificationEvent;
import app.notification.NotificationPermissionHelper;
import notification.NotificationUtils;

public final class MainMethodCallHandler implements n_2 {
  public final MainActivity activity;
  /**
   * Fixed at construction; values 0 to 3 each select a single method, and every other value falls
   * to the multi-method default group.
   */
  public final int handlerId;

  public MainMethodCallHandler(MainActivity activity, int handlerId) {
    this.handlerId = handlerId;
    this.activity = activity;
  }

  @Override
  public void onMethodCall(m_2 call, o_2 result) {
    MainActivity mainActivity = this.activity;
    switch (handlerId) {
      case 0: {
        int code = MainActivity.DEFAULT_CODE;
        if ("oneKeyLogin".equals(call.a)) {
          // No reply is sent from here; result is passed to the login helper along with the
          // activity.
          mainActivity.phoneAuthHelper.oneKeyLogin(mainActivity, result);
        } else {
          i_2 reply = (i_2)result;
          reply.a();
        }
        break;
      }
      case 1: {
        int code = MainActivity.DEFAULT_CODE;
        if ("bringToForeground".equals(call.a)) {
          Intent intent = new Intent(mainActivity, MainActivity.class);
          // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing MainActivity forward instead of a new
          // one being stacked.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          mainActivity.startActivity(intent);
          // Moving the first app task forward is best effort: any exception from the task lookups
          // is swallowed, so the TRUE reply below is still sent.
          try {
            ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            // getAppTasks is queried afresh for the null check, the emptiness check and the get,
            // so each guard looks at a new list.
            if (activityManager != null && activityManager.getAppTasks() != null) {
              if (!activityManager.getAppTasks().isEmpty()) {
                activityManager.getAppTasks().get(0).moveToFront();
              }
            }
          } catch (Exception unused) {
          }
          // TRUE only means the start intent was issued; it does not report whether moveToFront
          // ran.
          Boolean b = Boolean.TRUE;
          i_2 reply = (i_2)result;
          reply.c(b);
        } else {
          i_2 reply = (i_2)result;
          reply.a();
        }
        break;
      }
      case 2: {
        int code = MainActivity.DEFAULT_CODE;
        if ("vibrate".equals(call.a)) {
          String requestedType = (String)call.a("type");
          // A missing type argument is treated as "medium", which keeps type non-null for the
          // string switch below.
          String type = requestedType != null ? requestedType : "medium";
          int sdkInt = Build.VERSION.SDK_INT;
          Vibrator vibrator;
          if (sdkInt >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) mainActivity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
          } else {
            vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
          }
          if (vibrator != null && vibrator.hasVibrator()) {
            // Medium and any unrecognised type use 55 ms at amplitude 180; "heavy" gives 80 ms at
            // 255 and "light" gives 40 ms at 120.
            long duration = 55;
            int amplitude = 180;
            switch (type) {
              case "heavy": duration = 80; amplitude = 255; break;
              case "light": duration = 40; amplitude = 120; break;
              default: break;
            }
            // From Android O an effect is built from both amplitude and duration; older releases
            // take only the duration, so the amplitude is dropped there.
            if (sdkInt >= Build.VERSION_CODES.O) {
              VibrationEffect initVibrator = cn.jpush.android.x.i_2.i(amplitude, duration);
              vibrator.vibrate(initVibrator);
            } else {
              vibrator.vibrate(duration);
            }
          }
          // The reply is TRUE even when there is no vibrator, so callers cannot tell from it
          // whether anything vibrated.
          Boolean b = Boolean.TRUE;
          i_2 reply = (i_2)result;
          reply.c(b);
        } else {
          i_2 reply = (i_2)result;
          reply.a();
        }
        break;
      }
      case 3: {
        int code = MainActivity.DEFAULT_CODE;
        if ("getDevicePerformance".equals(call.a)) {
          ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
          ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
          // With no ActivityManager, memoryInfo keeps its zero defaults, so totalMemoryBytes is
          // reported as 0 and isLowRamDevice as false.
          if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
          }
          // The reply is a map with two keys: totalMemoryBytes as a long and isLowRamDevice as a
          // boolean.
          HashMap hashMap = new HashMap();
          long totalMem = memoryInfo.totalMem;
          hashMap.put("totalMemoryBytes", totalMem);
          boolean lowRam = false;
          if (activityManager != null && activityManager.isLowRamDevice()) {
            lowRam = true;
          }
          hashMap.put("isLowRamDevice", lowRam);
          i_2 reply = (i_2)result;
          reply.c(hashMap);
        } else {
          i_2 reply = (i_2)result;
          reply.a();
        }
        break;
      }
      // Reached for any handlerId other than 0 to 3; here several method names share one instance
      // and are switched on directly.
      default: {
        int code = MainActivity.DEFAULT_CODE;
        String method = call.a;
        switch (method) {
          case "isWorkReminderServiceRunning": {
            boolean running = false;
            ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
              // Integer.MAX_VALUE asks for every running service the platform will report; the
              // loop stops at the first entry whose class name equals
              // WorkReminderForegroundService's, and null service entries are skipped.
              List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
              if (runningServices != null) {
                String name = WorkReminderForegroundService.class.getName();
                Iterator<ActivityManager.RunningServiceInfo> iterator = runningServices.iterator();
                while (true) {
                  if (!iterator.hasNext()) {
                    break;
                  }
                  ComponentName service = iterator.next().service;
                  if (service != null && name.equals(service.getClassName())) {
                    running = true;
                    break;
                  }
                }
              }
            }
            Boolean b = running;
            i_2 reply = (i_2)result;
            reply.c(b);
            break;
          }
          case "isNotificationProbeEnabled": {
            // Replies with whether the notification listener permission is granted, as reported by
            // NotificationPermissionHelper.
            Boolean b = NotificationPermissionHelper.isListenerPermissionGranted(mainActivity);
            i_2 reply = (i_2)result;
            reply.c(b);
            break;
          }
          case "playForegroundPushSound": {
            String title = (String)call.a("title");
            String text = (String)call.a("text");
            String tickerText = (String)call.a("tickerText");
            String jpushMsgId = (String)call.a("jpushMsgId");
            String notificationId = (String)call.a("notificationId");
            String channelId = (String)call.a("channelId");
            // Any absent argument is logged as the text null, since string concatenation accepts
            // null values.
            Log.i("NotificationProbe", "NOTIFICATION_PROBE foreground_push_received title=" + title + " text=" + text + " tickerText=" + tickerText + " jpushMsgId=" + jpushMsgId + " notificationId=" + notificationId + " channelId=" + channelId);
            // The call's arguments are packed into a NotificationEvent tagged as a jpush receive
            // for this package, and the reply is whatever dispatch returns.
            Boolean b = NotificationDispatcher.dispatch(mainActivity, new NotificationEvent("jpush", "jpush_receive_notification", mainActivity.getPackageName(), title, text, tickerText, jpushMsgId, notificationId, "", "", 0, channelId));
            i_2 reply = (i_2)result;
            reply.c(b);
            break;
          }
          case "startWorkReminderService": {
            // Starting is delegated to NotificationUtils, and TRUE is replied without checking the
            // outcome.
            NotificationUtils.startControllerService(mainActivity);
            Boolean b = Boolean.TRUE;
            i_2 reply = (i_2)result;
            reply.c(b);
            break;
          }
          case "openNotificationProbeSettings": {
            // FLAG_ACTIVITY_NEW_TASK is set on every settings intent in this handler.
            mainActivity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            i_2 reply = (i_2)result;
            // Replies true once the settings screen is launched; whether access was actually
            // granted can be read later through isNotificationProbeEnabled.
            reply.c(true);
            break;
          }
          case "stopWorkReminderService": {
            Intent serviceIntent = new Intent(mainActivity, WorkReminderForegroundService.class);
            // stopService runs before the heartbeat is cancelled, so a throw from stopService
            // skips cancelIdleHeartbeat. In either case the failure is only logged and TRUE is
            // still replied.
            try {
              mainActivity.stopService(serviceIntent);
              ProbeHelper.cancelIdleHeartbeat(mainActivity);
              Log.i("NotificationProbe", "NOTIFICATION_PROBE controller_stop requested");
            } catch (Throwable error) {
              Log.w("NotificationProbe", "NOTIFICATION_PROBE controller_stop failed error=" + error.getMessage(), error);
            }
            Boolean b = Boolean.TRUE;
            i_2 reply = (i_2)result;
            reply.c(b);
            break;
          }
          case "openPowerPermissionGuide": {
            Intent batteryIntent;
            String rawType = (String)call.a("type");
            String powerType;
            // The type is trimmed and kept only when it is background, battery or autoStart; null
            // or anything else becomes unknown. For example, " battery " becomes battery and
            // "wifi" becomes unknown.
            if (rawType != null) {
              powerType = rawType.trim();
              switch (powerType) {
                case "background":
                case "battery":
                case "autoStart":
                  break;
                default:
                  powerType = "unknown";
                  break;
              }
            } else {
              powerType = "unknown";
            }
            Log.i("NotificationProbe", "POWER_PERMISSION_GUIDE open requested rawType=" + NotificationUtils.describeValue(rawType) + " type=" + NotificationUtils.describeValue(powerType));
            // Candidate screens are listed in the order they are tried; unknown adds none, so the
            // loop ends at once and the app details fallback runs.
            ArrayList arrayList = new ArrayList();
            switch (powerType) {
              case "autoStart":
                // Each of the three autoStart screens is tried under the oplus package first and
                // then under the coloros one.
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.oplus.safecenter", "com.oplus.privacypermissionsentry.PermissionTopActivity"));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.oplus.safecenter", "com.oplus.privacypermissionsentry.PermissionAppAllPermissionActivity"));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionAppAllPermissionActivity"));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.oplus.safecenter", "com.oplus.startupapp.view.StartupAppListActivity"));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.coloros.safecenter", "com.coloros.startupapp.view.StartupAppListActivity"));
                break;
              case "battery":
                // battery tries the ignore-optimization list before the battery saver screen.
                batteryIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                arrayList.add(batteryIntent);
                arrayList.add(new Intent("android.settings.BATTERY_SAVER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
              case "background":
                arrayList.add(new Intent("android.settings.BATTERY_SAVER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.oplus.athena", "com.oplus.athena.action.appdetail.AppDetailActivity"));
                arrayList.add(NotificationPermissionHelper.buildComponentIntent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
                break;
            }
            boolean opened = false;
            Iterator iterator = arrayList.iterator();
            // Stops at the first intent that startPowerGuideActivity reports as started; later
            // candidates are not attempted.
            while (true) {
              if (iterator.hasNext()) {
                Intent componentIntent = (Intent)iterator.next();
                if (NotificationPermissionHelper.startPowerGuideActivity(mainActivity, powerType, componentIntent)) {
                  opened = true;
                  Log.i("NotificationProbe", "POWER_PERMISSION_GUIDE open_success type=" + NotificationUtils.describeValue(powerType) + " intent=" + NotificationUtils.describeValue(componentIntent.toString()));
                  break;
                }
              } else {
                break;
              }
            }
            // No vendor screen could be opened: show a hint and fall back to the app details page.
            if (!opened) {
              String message = "\u8bf7\u5728\u5e94\u7528\u8be6\u60c5\u4e2d\u624b\u52a8\u627e\u5230\u81ea\u542f\u52a8\u3001\u540e\u53f0\u8fd0\u884c\u6216\u7535\u6c60\u4f18\u5316\u76f8\u5173\u5f00\u5173";
              String trimmedType = powerType.trim();
              // 65535 marks no specific type and leaves the generic message in place; each of the
              // three known types swaps in its own message.
              char messageKind = 65535;
              switch (trimmedType) {
                case "autoStart": messageKind = 0; break;
                case "battery": messageKind = 1; break;
                case "background": messageKind = 2; break;
                default: break;
              }
              switch (messageKind) {
                case 0: message = "\u8bf7\u5728\u5e94\u7528\u8be6\u60c5\u4e2d\u624b\u52a8\u5f00\u542f\u81ea\u542f\u52a8/\u5173\u8054\u542f\u52a8\u6743\u9650"; break;
                case 1: message = "\u8bf7\u5728\u5e94\u7528\u8be6\u60c5\u4e2d\u624b\u52a8\u52a0\u5165\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355"; break;
                case 2: message = "\u8bf7\u5728\u5e94\u7528\u8be6\u60c5\u4e2d\u624b\u52a8\u5141\u8bb8\u540e\u53f0\u8fd0\u884c\u6216\u5173\u95ed\u7701\u7535\u9650\u5236"; break;
                default: break;
              }
              // The toast uses the application context and is shown before the fallback screen is
              // launched.
              Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
              // Opens this app's own details page, addressed by a package: URI built from the
              // package name.
              Intent appDetailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + mainActivity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              opened = NotificationPermissionHelper.startPowerGuideActivity(mainActivity, powerType, appDetailsIntent);
              Log.i("NotificationProbe", "POWER_PERMISSION_GUIDE fallback_app_details type=" + NotificationUtils.describeValue(powerType) + " opened=" + opened);
            }
            // TRUE when either a candidate screen or the app details fallback started, otherwise
            // FALSE.
            Boolean b = opened;
            i_2 reply = (i_2)result;
            reply.c(b);
            break;
          }
          default: {
            // Names not listed above get a() rather than a value.
            i_2 reply = (i_2)result;
            reply.a();
            break;
          }
        }
        break;
      }
    }
  }
}
