/*
 * The voice reminders' settings in the "employee_voice" preferences, and what follows from them:
 * whether the feature is on (an active session and the switch, or its default), which posted
 * notifications are recent enough to announce, the background service and its recovery alarm.
 */
package voicecore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.selsarix.mrPro.voice.EmployeeNotificationListener;
import com.selsarix.mrPro.voice.EmployeeVoiceRecoveryReceiver;
import com.selsarix.mrPro.voice.EmployeeVoiceService;

public final class PushPrefs {
  public static final String[] SILENT_TYPES = {"order", "cancel", "orderChange", "notice", "arrange", "complete", "timeout"};
  /** Notifications older than this are not announced, and their handled records expire. */
  public static final long MAX_AGE_MS = 10 * 60_000;
  private static final long RECOVERY_MS = 15 * 60_000;

  private PushPrefs() {}

  public static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("employee_voice", Context.MODE_PRIVATE);
  }

  /** The stored switch, or the given default while the user has not set it. */
  public static boolean getServiceEnabled(Context context, boolean useDefault) {
    return preferences(context).getBoolean("voice_reminder_service_enabled", useDefault);
  }

  public static boolean isEnabledFor(Context context, boolean defaultEnabled) {
    return getServiceEnabled(context, defaultEnabled);
  }

  public static boolean isServiceEnabled(Context context) {
    SharedPreferences preferences = preferences(context);
    return preferences.getBoolean("session_active", false)
        && getServiceEnabled(context, preferences.getBoolean("default_enabled", false));
  }

  public static boolean isSilentPlaybackEnabled(Context context, String type) {
    return preferences(context).getBoolean("silent_playback_" + type, false);
  }

  public static boolean isListenerEnabled(Context context) {
    String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
    return listeners != null && listeners.contains(new ComponentName(context, EmployeeNotificationListener.class).flattenToString());
  }

  /** Posted after the feature was enabled and at most MAX_AGE_MS ago (a minute of clock skew allowed). */
  public static boolean isEligiblePost(long now, long postTime, long enabledAt) {
    return enabledAt > 0 && postTime >= enabledAt && postTime <= now + 60_000 && now - postTime <= MAX_AGE_MS;
  }

  /** Collapses whitespace; empty text, or the "null" of a missing value, gives null. */
  public static String normalizeText(String text) {
    if (text == null) return null;
    String normalized = text.replaceAll("\\s+", " ").trim();
    return normalized.isEmpty() || normalized.equals("null") ? null : normalized;
  }

  public static String nonBlankOrNull(String text) {
    return text == null || text.trim().isEmpty() ? null : text.trim();
  }

  /** Runs the foreground service while the feature is on, and stops it otherwise. */
  public static void syncService(Context context) {
    Intent service = new Intent(context, EmployeeVoiceService.class);
    if (!isServiceEnabled(context)) {
      context.stopService(service);
      return;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
      else context.startService(service);
    } catch (RuntimeException error) {
      Log.w("EmployeeVoiceStatus", "service_start_failed", error);
    }
  }

  /** Sets the idle heartbeat that brings the service back while the feature is on, or cancels it. */
  public static void scheduleRecovery(Context context) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent heartbeat = new Intent(context, EmployeeVoiceRecoveryReceiver.class).setAction("com.selsarix.mrPro.voice.IDLE_HEARTBEAT");
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, heartbeat, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    if (isServiceEnabled(context)) alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RECOVERY_MS, pending);
    else alarms.cancel(pending);
  }
}
