/*
 * The app's single activity: the React host, which hands its lifecycle and activity results to the
 * React context of MainApplication, and so to the native modules.
 */
package com.selsarix.mrPro;

import permissions.PermissionRequester;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selsarix.mrPro.push.EmployeePushModule;

public class MainActivity extends Activity implements PermissionRequester {
  private ReactApplicationContext reactContext;
  private Listener permissionListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainApplication application = (MainApplication) getApplication();
    reactContext = application.getReactContext();
    for (NativeModule module : application.getModules()) {
      Log.i("MainActivity", "native module " + module.getName());
    }
    EmployeePushModule.handleOpenIntent(this, getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    EmployeePushModule.handleOpenIntent(this, intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext.onHostResume(this);
  }

  @Override
  protected void onPause() {
    reactContext.onHostPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    reactContext.onHostDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext.onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, Listener listener) {
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (permissionListener != null
        && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      permissionListener = null;
    }
  }
}
