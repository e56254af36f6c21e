/*
 * Creates the app's native modules and view managers (PhoneAuthPackage adds the sign-in module)
 * for the React host. Each module joins
 * this list when its folder joins the build.
 */
package com.selsarix.mrPro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selsarix.mrPro.device.EmployeeAttendancePosterModule;
import com.selsarix.mrPro.device.EmployeeDeviceModule;
import com.selsarix.mrPro.device.EmployeeUpgradeModule;
import com.selsarix.mrPro.printing.EmployeePrintingModule;
import com.selsarix.mrPro.push.EmployeePushModule;
import com.selsarix.mrPro.receipt.EmployeeReceiptImageModule;
import com.selsarix.mrPro.scanner.EmployeeScannerModule;
import com.selsarix.mrPro.voice.EmployeeVoiceModule;
import com.selsarix.mrPro.webview.EmployeeHtmlWebViewModule;
import com.selsarix.mrPro.webview.EmployeeWebViewManager;
import com.selsarix.mrPro.wechat.EmployeeWechatModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MainPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return new ArrayList<>(Arrays.<NativeModule>asList(
        new EmployeeWechatModule(reactContext),
        new EmployeePrintingModule(reactContext),
        new EmployeeReceiptImageModule(reactContext),
        new EmployeeHtmlWebViewModule(reactContext),
        new EmployeeDeviceModule(reactContext),
        new EmployeeAttendancePosterModule(reactContext),
        new EmployeeUpgradeModule(reactContext),
        new EmployeeScannerModule(reactContext),
        new EmployeePushModule(reactContext),
        new EmployeeVoiceModule(reactContext)));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>(Arrays.<ViewManager>asList(new EmployeeWebViewManager()));
  }
}
