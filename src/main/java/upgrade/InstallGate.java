/*
 * Download ids of the upgrade module's install attempts: those being prepared and those whose
 * installer has been launched since the app last resumed. Callers lock the gate itself.
 */
package upgrade;

import java.util.HashSet;
import java.util.Set;

public final class InstallGate {
  public final Set<Long> inProgress = new HashSet<>();
  public final Set<Long> launched = new HashSet<>();
}
