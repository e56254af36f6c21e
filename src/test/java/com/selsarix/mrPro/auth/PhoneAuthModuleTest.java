package com.selsarix.mrPro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.RecordingPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthModuleTest {
  private PhoneAuthModule module;

  @Before
  public void start() {
    Robolectric.buildActivity(MainActivity.class).setup();
    ReactApplicationContext context = ((MainApplication) RuntimeEnvironment.getApplication()).getReactContext();
    module = new PhoneAuthModule(context);
  }

  private RecordingPromise authorize() {
    RecordingPromise promise = new RecordingPromise();
    module.authorize(promise);
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  @Test
  public void authorizeReachesAToken() {
    RecordingPromise promise = authorize();
    PhoneNumberAuthHelper page = PhoneNumberAuthHelper.shownPage();
    assertNotNull(page);
    assertEquals(3, page.registeredViews.size());
    assertEquals("auth_dialog_bg", page.getAuthUIConfig().settings.get("pageBackgroundPath"));
    assertFalse(promise.settled);
    page.pressLogin();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(promise.code);
    assertEquals(36, ((String) promise.value).length());
  }

  @Test
  public void backCloseAndSecondRequestAreRejected() {
    RecordingPromise first = authorize();
    assertEquals("IN_PROGRESS", authorize().code);
    PhoneNumberAuthHelper.shownPage().pressBack();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("USER_CANCEL", first.code);

    RecordingPromise second = authorize();
    PhoneNumberAuthHelper.shownPage().registeredViews.get("close_btn").view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(second.code);

    RecordingPromise third = authorize();
    module.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("USER_CANCEL", third.code);
  }
}
