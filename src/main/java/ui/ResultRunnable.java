/*
 * Scan page task for the UI thread: code 0 shows a message in the camera area, code 1 reports the
 * value (or null) to the module once and closes the page.
 */
package ui;

import android.view.View;

import com.selsarix.mrPro.scanner.EmployeeScannerActivity;
import com.selsarix.mrPro.scanner.EmployeeScannerModule;

public final class ResultRunnable implements Runnable {
  private final EmployeeScannerActivity activity;
  private final String value;
  private final int code;

  public ResultRunnable(EmployeeScannerActivity activity, String value, int code) {
    this.activity = activity;
    this.value = value;
    this.code = code;
  }

  @Override
  public void run() {
    if (code == 0) {
      activity.hintView.setText(value);
      activity.hintView.setVisibility(View.VISIBLE);
      return;
    }
    if (!activity.finished) {
      activity.finished = true;
      EmployeeScannerModule.result(activity.request, value);
    }
    activity.finish();
  }
}
