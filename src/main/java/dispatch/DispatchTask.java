/*
 * Scanner tasks run on the main thread, picked by code: 14 binds the camera preview and the
 * barcode analysis once the camera provider is ready, 15 removes the temporary message from the
 * decor view, 16 cancels the module's request.
 */
package dispatch;

import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.selsarix.mrPro.scanner.EmployeeScannerActivity;
import com.selsarix.mrPro.scanner.EmployeeScannerModule;

import java.nio.ByteBuffer;

import ui.ResultRunnable;

public final class DispatchTask implements Runnable {
  private final int code;
  private final Object first;
  private final Object second;

  public DispatchTask(int code, Object first, Object second) {
    this.code = code;
    this.first = first;
    this.second = second;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    if (code == 15) {
      ((ViewGroup) first).removeView((View) second);
    } else if (code == 16) {
      EmployeeScannerModule.cancelOnMain((EmployeeScannerModule) first, (String) second);
    } else if (code == 14) {
      EmployeeScannerActivity activity = (EmployeeScannerActivity) first;
      if (activity.isDestroyed()) return;
      try {
        ProcessCameraProvider provider = ((ListenableFuture<ProcessCameraProvider>) second).get();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(activity.scannerView.getSurfaceProvider());
        ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysis.setAnalyzer(activity.executor, image -> decode(activity, image));
        activity.cameraProvider = provider;
        activity.analysis = analysis;
        provider.unbindAll();
        activity.camera = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        if (activity.camera.getCameraInfo().hasFlashUnit()) activity.flashButton.setVisibility(View.VISIBLE);
      } catch (Exception exception) {
        new ResultRunnable(activity, "相机无法启动，请手动输入", 0).run();
      }
    }
  }

  /** Reads the luminance plane of a frame; the first code found while the page shows ends it. */
  private static void decode(EmployeeScannerActivity activity, ImageProxy image) {
    try {
      ByteBuffer plane = image.getPlanes()[0].getBuffer();
      int stride = image.getPlanes()[0].getRowStride();
      // The last row may end before its stride, so the buffer is read into whole rows.
      byte[] luminance = new byte[stride * image.getHeight()];
      plane.get(luminance, 0, Math.min(plane.remaining(), luminance.length));
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
          luminance, stride, image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
      String text = activity.barcodeScanner.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
      if (!activity.paused && activity.started.compareAndSet(false, true)) activity.finishWithResult(text);
    } catch (ReaderException | IllegalArgumentException notFound) {
      activity.barcodeScanner.reset();
    } finally {
      image.close();
    }
  }
}
