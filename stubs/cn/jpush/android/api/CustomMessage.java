/* Stand-in for JPush's CustomMessage (push service, not served): a pushed message that shows nothing. */
package cn.jpush.android.api;

public class CustomMessage {
  public String messageId;
  public String title;
  public String message;
}
