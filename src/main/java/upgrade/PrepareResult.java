/*
 * Outcome of preparing an update: the cached APK file, or the code of the check it failed.
 */
package upgrade;

import java.io.File;

public final class PrepareResult {
  public final File file;
  public final String error;

  public PrepareResult(File file, String error) {
    this.file = file;
    this.error = error;
  }
}
