/*
 * A tapped push notification waiting for JavaScript: its type, order id, the key it is deduplicated
 * by, and when it was tapped (elapsed realtime).
 */
package employeepush;

public final class OpenedNotification {
  public final String type;
  public final String orderId;
  public final String key;
  public final long openedAt;

  public OpenedNotification(String type, String orderId, String key, long openedAt) {
    this.type = type;
    this.orderId = orderId;
    this.key = key;
    this.openedAt = openedAt;
  }
}
