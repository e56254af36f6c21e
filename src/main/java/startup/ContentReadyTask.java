/*
 * Runs on the UI thread once the first content is shown: marks start-up content ready, once per
 * process, and tells the system the activity is fully drawn.
 */
package startup;

import android.app.Activity;

public final class ContentReadyTask implements Runnable {
  private final Activity activity;

  public ContentReadyTask(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if (StartupState.contentReady) return;
    StartupState.contentReady = true;
    activity.reportFullyDrawn();
  }
}
