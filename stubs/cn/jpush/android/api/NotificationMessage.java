/* Stand-in for JPush's NotificationMessage (push service, not served): a pushed notification. */
package cn.jpush.android.api;

public class NotificationMessage {
  public String msgId;
  public int notificationId;
  public String notificationTitle;
  public String notificationContent;
  public String notificationChannelId;
  public String notificationExtras;
}
