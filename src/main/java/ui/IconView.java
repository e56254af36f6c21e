/*
 * Placeholder icons of the scan page, one solid shape each: 0 back (dark triangle), 1 clear
 * (grey circle), 2 scan (violet square).
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class IconView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path back = new Path();
  private final int kind;

  public IconView(Context context, int kind) {
    super(context);
    this.kind = kind;
    paint.setColor(kind == 0 ? 0xDD000000 : kind == 1 ? 0xFFBBBBBB : 0xFF5546FA);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float size = Math.min(getWidth(), getHeight()) * 0.4f, x = getWidth() / 2f, y = getHeight() / 2f;
    if (kind == 0) {
      back.rewind();
      back.moveTo(x + size / 2, y - size);
      back.lineTo(x - size / 2, y);
      back.lineTo(x + size / 2, y + size);
      back.close();
      canvas.drawPath(back, paint);
    } else if (kind == 1) {
      canvas.drawCircle(x, y, size, paint);
    } else {
      canvas.drawRect(x - size, y - size, x + size, y + size, paint);
    }
  }
}
