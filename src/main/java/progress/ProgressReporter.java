/* Lets a long transfer stop between steps: each step hands in a check that the job is still wanted. */
package progress;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class ProgressReporter {
  private ProgressReporter() {}

  public static void report(BooleanSupplier stillWanted) throws IOException {
    if (!stillWanted.getAsBoolean()) {
      throw new IOException("cancelled");
    }
  }
}
