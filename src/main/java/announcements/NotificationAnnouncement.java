/*
 * Announces the text of one of the app's posted notifications. Notifications of the
 * employee_foreground_voice group were already announced by the push dispatch, so they are
 * skipped.
 */
package announcements;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import voicecore.VoiceDispatcher;

public final class NotificationAnnouncement implements Runnable {
  private final Context context;
  private final String text;
  private final StatusBarNotification notification;

  public NotificationAnnouncement(Context context, String text, String notificationId,
      StatusBarNotification notification, String channelId, int code) {
    this.context = context;
    this.text = text;
    this.notification = notification;
  }

  @Override
  public void run() {
    if ("employee_foreground_voice".equals(notification.getNotification().getGroup())) return;
    VoiceDispatcher.announce(context, text, false, "notification");
  }
}
