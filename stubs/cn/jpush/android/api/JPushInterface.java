/*
 * Stand-in for JPush's JPushInterface (push service, not served; no push server is reached). It
 * keeps this device's alias and tags and answers every alias or tag call by sending the app's
 * JPushMessageReceiver a reply with the call's sequence, as the SDK does. The connection is up
 * once init has run, push is not stopped and the collection consent is given; calls made without
 * it are answered with error 6002 (timeout).
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class JPushInterface {
  private static boolean initialized;
  private static boolean stopped;
  private static String alias = "";
  private static final Set<String> tags = new LinkedHashSet<>();

  public static void setDebugMode(boolean debug) {}

  public static void init(Context context) {
    initialized = true;
    SharedPreferences state = state(context);
    if (!state.contains("registration_id")) state.edit().putString("registration_id", UUID.randomUUID().toString()).apply();
  }

  public static void resumePush(Context context) { stopped = false; }
  public static void stopPush(Context context) { stopped = true; }

  public static boolean getConnectionState(Context context) {
    return initialized && !stopped && state(context).getBoolean("auth", false);
  }

  public static String getRegistrationID(Context context) {
    return initialized ? state(context).getString("registration_id", "") : "";
  }

  public static void clearAllNotifications(Context context) {
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
  }

  public static void setAlias(Context context, int sequence, String value) {
    if (getConnectionState(context)) alias = value;
    reply(context, sequence, false);
  }

  public static void deleteAlias(Context context, int sequence) { setAlias(context, sequence, ""); }
  public static void getAlias(Context context, int sequence) { reply(context, sequence, false); }

  public static void setTags(Context context, int sequence, Set<String> values) {
    if (getConnectionState(context)) {
      tags.clear();
      tags.addAll(values);
    }
    reply(context, sequence, true);
  }

  public static void cleanTags(Context context, int sequence) { setTags(context, sequence, new LinkedHashSet<>()); }
  public static void getAllTags(Context context, int sequence) { reply(context, sequence, true); }

  private static void reply(Context context, int sequence, boolean tagOperation) {
    context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION).setPackage(context.getPackageName())
        .putExtra("sequence", sequence)
        .putExtra("errorCode", getConnectionState(context) ? 0 : 6002)
        .putExtra("alias", alias)
        .putStringArrayListExtra("tags", new ArrayList<>(tags))
        .putExtra("tagOperation", tagOperation));
  }

  private static SharedPreferences state(Context context) {
    return context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
  }
}
