/*
 * The process-wide store of notification taps: the keys seen lately, oldest first, and the one tap
 * that JavaScript has not taken yet, which stays valid for two minutes. Callers lock the store.
 */
package employeepush;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OpenedNotificationStore {
  public static final OpenedNotificationStore INSTANCE = new OpenedNotificationStore();
  private static final long PENDING_MS = 120_000;
  public final Map<String, Long> seen = new LinkedHashMap<>();
  public OpenedNotification pending;

  private OpenedNotificationStore() {}

  public synchronized boolean hasPending(long now) {
    return pending != null && now - pending.openedAt <= PENDING_MS;
  }

  public synchronized void clear() {
    pending = null;
    seen.clear();
  }
}
