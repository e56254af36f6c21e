/*
 * Keeps the token of a field verification that is still pending in the app's files folder, so it
 * survives until the verification is finished.
 */
package devicebridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class VerificationStore {
  private VerificationStore() {}

  public static void save(File directory, String token) throws IOException {
    Files.write(new File(directory, "pending-field-verification.txt").toPath(),
        token.getBytes(StandardCharsets.UTF_8));
  }
}
