/*
 * Renders an attendance share image off the main thread and returns it to JS as a PNG data URL.
 * render validates on the main thread, stores the promise in pending and bumps generation. The
 * single worker then downloads the numbered background, decodes it downsampled, cover-crops it
 * onto a 600x1160 canvas with fixed text, and passes the result to settle. pending is touched only
 * inside main-thread posts, while generation is volatile because the worker also reads it. Only
 * the latest render that was not cancelled can settle its promise.
 */
package com.selsarix.mrPro.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 考勤分享图原生渲染：在单线程池中下载背景图并合成 PNG，结果以 base64 data URL 回传 JS。
public final class EmployeeAttendancePosterModule extends ReactContextBaseJavaModule {

  // 串行线程池：后台执行下载与绘制。
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  // 主线程句柄：Promise 的结算与状态变更都在主线程进行。
  private final Handler main = new Handler(Looper.getMainLooper());
  // 当前挂起的 Promise 及其 generation；只允许最新一次渲染结算。
  private Promise pending;
  /**
   * Incremented by render and cancel; a worker whose captured value no longer matches stops
   * reading, and its settle is ignored.
   */
  private volatile int generation = 0;

  public EmployeeAttendancePosterModule(ReactApplicationContext ctx) {
    super(ctx);
  }

  @Override
  public String getName() {
    return "EmployeeAttendancePoster";
  }

  // 生成分享图：bg 取 1..5，resolve 合成图的 base64 data URL。
  // 已有挂起请求时 reject busy；参数越界时 reject invalid。
  @ReactMethod
  public void render(int bg, String name, String subtitle, String checkin, Promise promise) {
    main.post(() -> {
      // Only one render may be in flight; a second call while pending is set is rejected rather
      // than queued.
      if (pending != null) {
        promise.reject("busy", "分享正在准备中");
        return;
      }
      if (bg < 1 || bg > 5 || name.length() > 100 || subtitle.length() > 100 || checkin.length() > 40) {
        promise.reject("invalid", "分享参数无效");
        return;
      }
      pending = promise;
      // The captured value lets the worker and settle tell whether this render is still current.
      final int gen = ++generation;
      executor.execute(() -> {
        // 背景图下载上限，超出按失败处理。
        final int MAX_BYTES = 12000000;
        HttpURLConnection conn = null;
        Bitmap canvasBmp = null;
        Bitmap bgBmp = null;
        try {
          conn = (HttpURLConnection) new URL(
            "https://assets.example/resources/app-pro/employee/attendance/bg/" + bg + ".png")
            .openConnection();
          conn.setConnectTimeout(8000);
          conn.setReadTimeout(8000);
          // Redirects are not followed, so a 3xx response fails the status check and rejects.
          conn.setInstanceFollowRedirects(false);
          if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();

          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          try (InputStream in = conn.getInputStream()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
              // Returning here skips settle, because cancel has already settled the promise;
              // finally still disconnects and recycles.
              if (gen != generation) return;              // 已被 cancel 或新渲染接手，直接丢弃，不结算
              // Checked before writing, so the buffer never exceeds MAX_BYTES; going over rejects
              // through the catch.
              if (bos.size() + n > MAX_BYTES) throw new IOException();
              bos.write(chunk, 0, n);
            }
          }
          byte[] data = bos.toByteArray();
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
          // allocated.
          BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
          // 先读尺寸，再按 1200x1824 计算 inSampleSize，降低大图解码的内存峰值。
          int sample = Math.max(1, Math.max(bounds.outWidth / 1200, bounds.outHeight / 1824));
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inSampleSize = sample;
          bgBmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
          if (bgBmp == null) throw new IOException();

          int canvasW = 600;
          int canvasH = 1160;
          canvasBmp = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
          Canvas c = new Canvas(canvasBmp);
          Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
          c.drawColor(0xFFFFFFFF); // 白色底色

          // 背景：在 600x912 区域内居中等比裁剪缩放。
          int virtualH = 912;
          // Cover scaling takes the larger ratio so both sides are filled. A 1500x2000 bitmap
          // gives max(0.4, 0.456) = 0.456 and is drawn at 684x912 with its left edge at -42, so
          // the clip trims 42 px from each side.
          float scale = Math.max((float) canvasW / bgBmp.getWidth(), (float) virtualH / bgBmp.getHeight());
          float dw = bgBmp.getWidth() * scale, dh = bgBmp.getHeight() * scale;
          c.save();
          c.clipRect(0, 0, canvasW, virtualH);
          c.drawBitmap(bgBmp, null, new RectF((canvasW - dw) / 2, (virtualH - dh) / 2, (canvasW + dw) / 2, (virtualH + dh) / 2), p);
          // restore drops the clip so the lower part of the canvas can be drawn.
          c.restore();

          drawText(c, p, "*由示例科技提供技术支持", canvasW / 2f, 56f, 20, 0xB3FFFFFF, Paint.Align.CENTER);

          // 姓名与副标题：白字带阴影，姓名加粗。
          p.setShadowLayer(8f, 0f, 2f, 0x4D000000);
          p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
          drawText(c, p, name + "，辛苦了", 32f, 832f, 34, 0xFFFFFFFF, Paint.Align.LEFT);
          p.setTypeface(Typeface.DEFAULT);
          drawText(c, p, subtitle, 32f, 876f, 32, 0xFFFFFFFF, Paint.Align.LEFT);
          // Cleared so the icon and the remaining text have no shadow.
          p.clearShadowLayer();

          // 打卡成功图标：实心圆加白色对勾。
          p.setColor(0xFF0AB97B);
          c.drawCircle(220f, 966f, 18f, p);
          p.setStyle(Paint.Style.STROKE);
          p.setStrokeWidth(4f);
          p.setColor(0xFFFFFFFF);
          p.setStrokeCap(Paint.Cap.ROUND);
          Path check = new Path();
          check.moveTo(213f, 966f);
          check.lineTo(219f, 972f);
          check.lineTo(229f, 960f);
          c.drawPath(check, p);
          // Switched back to FILL so the following text is not drawn as outlines.
          p.setStyle(Paint.Style.FILL);
          drawText(c, p, "下班打卡成功", 248f, 972f, 32, 0xFF131136, Paint.Align.LEFT);
          drawText(c, p, "打卡时间：" + checkin, 300f, 1018f, 28, 0xFF8F91A1, Paint.Align.CENTER);

          // 底栏：分隔线、两个按钮文案及中间的竖线。
          p.setColor(0xFFE6E6E6);
          c.drawRect(0, 1044, canvasW, 1045, p);
          drawText(c, p, "我知道了", canvasW / 4f, 1104f, 30, 0xFF8F91A1, Paint.Align.CENTER);
          drawText(c, p, "分享", canvasW * 3 / 4f, 1104f, 30, 0xFF5546FA, Paint.Align.CENTER);
          p.setColor(0xFFD9D9D9);
          c.drawRect(300f, 1064f, 301f, 1112f, p);

          // 压缩为 PNG 并以 data URL 结算。
          java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
          if (!canvasBmp.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException();
          byte[] out_data = out.toByteArray();
          String dataUrl = "data:image/png;base64," + android.util.Base64.encodeToString(out_data, android.util.Base64.NO_WRAP);
          // Posts to the main thread; the result is dropped if cancel has run in the meantime.
          settle(gen, dataUrl, null);
        } catch (Exception e) {
          // 任何下载、解码或合成异常一律 reject。
          settle(gen, null, "分享图片生成失败，请重试");
        } finally {
          if (conn != null) conn.disconnect();
          // Recycled on every path, including the early return and failures; the data URL already
          // holds the encoded bytes.
          if (canvasBmp != null) canvasBmp.recycle();
          if (bgBmp != null) bgBmp.recycle();
        }
      });
    });
  }
  // 结算：只允许当前最新一次渲染 resolve/reject，旧版本静默丢弃。
  private void settle(int gen, String ok, String err) {
    main.post(() -> {
      // A stale generation, or a promise already settled by cancel, is dropped, so each promise
      // settles at most once.
      if (gen != generation || pending == null) return;
      Promise p = pending;
      pending = null;
      if (err != null) p.reject("poster_failed", err); else p.resolve(ok);
    });
  }

  // 写文字：统一设置字号、颜色和对齐方式后绘制。
  private void drawText(Canvas c, Paint p, String text, float x, float y, int size, int color, Paint.Align align) {
    p.setTextSize(size);
    p.setColor(color);
    p.setTextAlign(align);
    c.drawText(text, x, y, p);
  }

  // 取消：在主线程递增 generation，并以 "cancelled" 结算挂起的 Promise。
  @ReactMethod
  public void cancel() {
    main.post(() -> {
      // Incremented even when nothing is pending, so a running worker stops at its next chunk and
      // its settle is ignored.
      generation++;
      if (pending != null) { pending.resolve("cancelled"); pending = null; }
    });
  }

  // 模块销毁时取消挂起请求并关闭线程池。
  @Override
  public void invalidate() {
    // cancel only posts, so the promise settles on a later main-loop pass; shutdownNow then
    // interrupts the worker.
    cancel();
    executor.shutdownNow();
    super.invalidate();
  }
}
