/*
 * Clicks on the scan page, by code: 0 clears the input, 1 submits it, 2 goes back, 3 leaves for
 * the verification records (the promise resolves with "records"), 4 switches the torch.
 */
package ui;

import android.view.View;

import com.selsarix.mrPro.scanner.EmployeeScannerActivity;

public final class ClickListener implements View.OnClickListener {
  private final EmployeeScannerActivity activity;
  private final int code;

  public ClickListener(EmployeeScannerActivity activity, int code) {
    this.activity = activity;
    this.code = code;
  }

  @Override
  public void onClick(View view) {
    switch (code) {
      case 0: activity.inputField.setText(""); break;
      case 1: activity.submit(); break;
      case 2: activity.finishWithResult(null); break;
      case 3: activity.finishWithResult("records"); break;
      default:
        if (activity.camera == null) return;
        boolean on = !activity.flashButton.isOn();
        activity.camera.getCameraControl().enableTorch(on);
        activity.flashButton.setOn(on);
        activity.flashButton.setContentDescription(on ? "关闭闪光灯" : "开启闪光灯");
    }
  }
}
