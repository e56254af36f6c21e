/*
 * Checks used by the app upgrade: HTTPS download addresses, safe file names and APK signers.
 */
package util;

import java.net.URI;
import java.util.Arrays;

public final class SecurityUtils {
  private SecurityUtils() {}

  /** True for an absolute https URL with a host. */
  public static boolean isHttpsUrl(String url) {
    try {
      URI uri = new URI(url);
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    } catch (Exception exception) {
      return false;
    }
  }

  /** Keeps letters, digits, dots, dashes and underscores; an empty result gives the fallback. */
  public static String sanitizeName(String name, String fallback) {
    String result = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+|[._]+$", "");
    return result.isEmpty() ? fallback : result;
  }

  /**
   * Several signers must match as a whole set. A single installed signer must be the archive's
   * signer or stand in the archive's signing history (a rotated key).
   */
  public static boolean signaturesMatch(
      byte[][] installed, boolean installedMultiple, byte[][] archive, boolean archiveMultiple,
      byte[][] archiveHistory) {
    if (installed == null || installed.length == 0 || archive == null || archive.length == 0) {
      return false;
    }
    if (installedMultiple || archiveMultiple) {
      return installedMultiple == archiveMultiple && containsAll(installed, archive) && containsAll(archive, installed);
    }
    return Arrays.equals(installed[0], archive[0])
        || (archiveHistory != null && containsAll(archiveHistory, installed));
  }

  private static boolean containsAll(byte[][] set, byte[][] items) {
    for (byte[] item : items) {
      boolean found = false;
      for (byte[] entry : set) {
        found |= Arrays.equals(entry, item);
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }
}
