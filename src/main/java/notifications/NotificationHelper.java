/*
 * The voice service's quiet notification channel.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationHelper {
  private NotificationHelper() {}

  public static NotificationChannel createChannel(String name) {
    return new NotificationChannel("work_reminder_service", name, NotificationManager.IMPORTANCE_LOW);
  }

  public static void configureChannel(NotificationChannel channel) {
    channel.setSound(null, null);
    channel.enableVibration(false);
  }
}
