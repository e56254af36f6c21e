/*
 * Round torch button with its word; white while the torch is off, yellow while it is on.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public final class FlashButton extends TextView {
  private final GradientDrawable circle = new GradientDrawable();
  private boolean on;

  public FlashButton(Context context) {
    super(context);
    circle.setShape(GradientDrawable.OVAL);
    setBackground(circle);
    setGravity(Gravity.CENTER);
    setText("闪光");
    setTextColor(0xFF333333);
    setOn(false);
  }

  public boolean isOn() {
    return on;
  }

  public void setOn(boolean on) {
    this.on = on;
    circle.setColor(on ? 0xFFFFD54F : 0xFFFFFFFF);
  }
}
