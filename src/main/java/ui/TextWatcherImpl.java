/*
 * Shows the clear icon as soon as the focused input holds text, and hides it once it is empty.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.selsarix.mrPro.scanner.EmployeeScannerActivity;

public final class TextWatcherImpl implements TextWatcher {
  private final EmployeeScannerActivity activity;
  private final View clear;

  public TextWatcherImpl(EmployeeScannerActivity activity, View clear) {
    this.activity = activity;
    this.clear = clear;
  }

  @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
  @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable text) {
    clear.setVisibility(text.length() > 0 && activity.inputField.hasFocus() ? View.VISIBLE : View.GONE);
  }
}
