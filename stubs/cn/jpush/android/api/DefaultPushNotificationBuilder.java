/* Stand-in for JPush's DefaultPushNotificationBuilder (push service, not served): renders a pushed notification as a plain system notification. */
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class DefaultPushNotificationBuilder {
  public Notification buildNotification(Context context, NotificationMessage message) {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, message.notificationChannelId == null ? "JPush" : message.notificationChannelId)
        : new Notification.Builder(context);
    return builder.setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(message.notificationTitle)
        .setContentText(message.notificationContent)
        .setDefaults(Notification.DEFAULT_ALL)
        .setAutoCancel(true)
        .build();
  }
}
