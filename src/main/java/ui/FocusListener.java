/*
 * Shows the clear icon while the focused input holds text, and hides it otherwise.
 */
package ui;

import android.view.View;

import com.selsarix.mrPro.scanner.EmployeeScannerActivity;

public final class FocusListener implements View.OnFocusChangeListener {
  private final EmployeeScannerActivity activity;
  private final View clear;

  public FocusListener(EmployeeScannerActivity activity, View clear, int code) {
    this.activity = activity;
    this.clear = clear;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    clear.setVisibility(hasFocus && activity.inputField.length() > 0 ? View.VISIBLE : View.GONE);
  }
}
