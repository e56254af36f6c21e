/*
 * Starts a string with a value followed by a separator, for the caller to append the next part.
 */
package util;

public final class StringUtils {
  private StringUtils() {}

  public static StringBuilder separate(String value, String separator) {
    return new StringBuilder(value).append(separator);
  }
}
