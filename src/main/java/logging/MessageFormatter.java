/*
 * Builds log lines from a label, a number and a following label.
 */
package logging;

public final class MessageFormatter {
  private MessageFormatter() {}

  public static StringBuilder concat(String prefix, long value, String suffix) {
    return new StringBuilder(prefix).append(value).append(suffix);
  }
}
