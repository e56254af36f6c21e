/*
 * Stand-in for JPush's JCollectionAuth (push service, not served): keeps the user's consent to the
 * SDK's data collection, without which the stand-in's JPushInterface does not connect.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
  public static void setAuth(Context context, boolean auth) {
    context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
  }
}
