package com.selsarix.mrPro.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;

import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class EmployeeReceiptImageModuleTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

  private static String dataUrl(String type, Bitmap.CompressFormat format) {
    Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    bitmap.compress(format, 100, output);
    return "data:image/" + type + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void jpegDataUrlComesBackAsPngDataUrl() throws Exception {
    RecordingPromise promise = new RecordingPromise();
    Modules.of(EmployeeReceiptImageModule.class).fetchImageBase64(dataUrl("jpeg", Bitmap.CompressFormat.JPEG), promise);
    String png = (String) promise.awaitSettled().value;
    assertTrue(png, png.startsWith("data:image/png;base64,iVBOR"));
  }

  @Test
  public void plainHttpAndNonImageInputAreRefused() throws Exception {
    RecordingPromise http = new RecordingPromise();
    Modules.of(EmployeeReceiptImageModule.class).fetchImageBase64("http://localhost/qr.png", http);
    assertEquals("image_failed", http.awaitSettled().code);
    RecordingPromise notPng = new RecordingPromise();
    Modules.of(EmployeeReceiptImageModule.class).savePngToAlbum(dataUrl("jpeg", Bitmap.CompressFormat.JPEG), notPng);
    assertEquals("save_failed", notPng.awaitSettled().code);
  }

  @Test
  public void pngIsSavedIntoPictures() throws Exception {
    RecordingPromise promise = new RecordingPromise();
    Modules.of(EmployeeReceiptImageModule.class).savePngToAlbum(dataUrl("png", Bitmap.CompressFormat.PNG), promise);
    assertNull(promise.awaitSettled().code);
    ShadowContentResolver resolver = shadowOf(application.getContentResolver());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
    assertEquals("Pictures/示例应用",
        resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }
}
