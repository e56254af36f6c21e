/*
 * The activity that WeChat starts with its reply ({package}.wxapi.WXEntryActivity); it hands the
 * intent to the WeChat module and closes.
 */
package com.selsarix.mrPro.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.selsarix.mrPro.wechat.EmployeeWechatModule;

public final class WXEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EmployeeWechatModule.handle(this, getIntent());
    finish();
  }
}
