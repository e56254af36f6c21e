/*
 * Record-mode overlay: dims the camera picture around a square scan window and moves a scan line
 * through it while resumed.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class ScanOverlay extends View {
  private final Paint mask = new Paint();
  private final Paint line = new Paint();
  private boolean running;
  private float progress;

  public ScanOverlay(Context context) {
    super(context);
    mask.setColor(0x99000000);
    line.setColor(0xFF5546FA);
  }

  public void pause() {
    running = false;
  }

  public void resume() {
    running = true;
    postInvalidateOnAnimation();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float side = Math.min(getWidth(), getHeight()) * 0.7f;
    float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
    canvas.drawRect(0, 0, getWidth(), top, mask);
    canvas.drawRect(0, top + side, getWidth(), getHeight(), mask);
    canvas.drawRect(0, top, left, top + side, mask);
    canvas.drawRect(left + side, top, getWidth(), top + side, mask);
    float y = top + side * progress;
    canvas.drawRect(left, y, left + side, y + 4, line);
    if (running) {
      progress = (progress + 0.01f) % 1f;
      postInvalidateOnAnimation();
    }
  }
}
