/*
 * The post time of a handled notification id ("key:postTime"); an id without one gives
 * Long.MIN_VALUE, so it counts as oldest.
 */
package voicecore;

import java.util.function.ToLongFunction;

public final class TimestampFunction implements ToLongFunction<String> {
  @Override
  public long applyAsLong(String id) {
    try {
      return Long.parseLong(id.substring(id.lastIndexOf(':') + 1));
    } catch (RuntimeException malformed) {
      return Long.MIN_VALUE;
    }
  }
}
