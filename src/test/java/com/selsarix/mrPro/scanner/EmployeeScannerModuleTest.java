package com.selsarix.mrPro.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmployeeScannerModuleTest {
  private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

  private EmployeeScannerActivity open(String id, RecordingPromise promise) {
    Modules.of(EmployeeScannerModule.class).scan(id, "请输入付款码", false, promise);
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(EmployeeScannerActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(EmployeeScannerActivity.class, intent).setup().get();
  }

  @Test
  public void withTheCameraAllowedThePageOpensAndATypedCodeIsReturned() {
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    RecordingPromise promise = new RecordingPromise();
    EmployeeScannerActivity scanner = open("pay-1", promise);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("相机无法启动，请手动输入", scanner.hintView.getText().toString());
    scanner.inputField.setText("  6217001 ");
    scanner.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("6217001", promise.value);
    assertTrue(scanner.isFinishing());
  }

  @Test
  public void emptyInputKeepsThePageAndBackResolvesNullWhileASecondScanIsBusy() {
    RecordingPromise promise = new RecordingPromise();
    EmployeeScannerActivity scanner = open("pay-2", promise);
    assertEquals("权限被拒绝，请返回应用设置开启相机权限", scanner.hintView.getText().toString());
    scanner.inputField.setText("   ");
    scanner.submit();
    assertEquals("请输入付款码", scanner.inputField.getError().toString());
    RecordingPromise second = new RecordingPromise();
    Modules.of(EmployeeScannerModule.class).scan("pay-3", "", false, second);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("busy", second.code);
    assertFalse(promise.settled);
    scanner.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(promise.settled);
    assertNull(promise.value);
  }
}
