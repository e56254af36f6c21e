/*
 * Matches handled notification ids whose post time lies more than PushPrefs.MAX_AGE_MS before now.
 */
package voicecore;

import java.util.function.Predicate;

public final class ExpiredFilter implements Predicate<String> {
  private static final TimestampFunction TIMESTAMP = new TimestampFunction();
  private final long now;

  public ExpiredFilter(long now) {
    this.now = now;
  }

  @Override
  public boolean test(String id) {
    long postTime = TIMESTAMP.applyAsLong(id);
    return postTime == Long.MIN_VALUE || now - postTime > PushPrefs.MAX_AGE_MS;
  }
}
