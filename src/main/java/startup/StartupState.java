/*
 * Start-up diagnostics shared by the whole process: when the process started, the recent start-up
 * events (kept under their own lock), whether the saved history was loaded, and whether the first
 * content was reported ready.
 */
package startup;

import android.os.Process;

import java.util.ArrayDeque;

public final class StartupState {
  public static final long startElapsedRealtime = Process.getStartElapsedRealtime();
  public static final ArrayDeque<String> recentEvents = new ArrayDeque<>();
  public static boolean historyLoaded;
  public static volatile boolean contentReady;

  private StartupState() {}
}
