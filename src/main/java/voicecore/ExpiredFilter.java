/*
 * Matches handled notification ids whose post time lies more than PushPrefs.MAX_AGE_MS before now.
 */
package voicecore;

import java.util.function.Predicate;

public final class ExpiredFilter implements Predicate<String> {
  private final long now;

  public ExpiredFilter(long now) {
    this.now = now;
  }

  @Override
  public boolean test(String id) {
    long postTime = new TimestampFunction().applyAsLong(id);
    return postTime == Long.MIN_VALUE || now - postTime > PushPrefs.MAX_AGE_MS;
  }
}
