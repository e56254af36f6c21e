/*
 * Makes a grouped push notification silent, since the app announces it by voice: only a group
 * summary alerts, and none is posted.
 */
package notification;

import android.app.Notification;

public final class NotificationHelper {
  private NotificationHelper() {}

  public static Notification.Builder prepare(Notification.Builder builder) {
    return builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
  }
}
