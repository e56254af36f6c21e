/*
 * Submits the typed code when the keyboard's send (or enter) key is pressed.
 */
package ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selsarix.mrPro.scanner.EmployeeScannerActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
  private final EmployeeScannerActivity activity;

  public EditorActionListener(EmployeeScannerActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    if (actionId != EditorInfo.IME_ACTION_SEND && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
    activity.submit();
    return true;
  }
}
