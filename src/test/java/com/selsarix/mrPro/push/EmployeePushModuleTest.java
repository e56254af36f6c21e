package com.selsarix.mrPro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.NotificationMessage;

import com.facebook.react.bridge.ReadableMap;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmployeePushModuleTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

  private static NotificationMessage tap(String extras) {
    NotificationMessage message = new NotificationMessage();
    message.msgId = "m-1";
    message.notificationExtras = extras;
    return message;
  }

  @Test
  public void bindSetsAliasAndTagsThroughTheSdkAndAllowsDisplay() throws Exception {
    RecordingPromise bind = new RecordingPromise();
    Modules.of(EmployeePushModule.class).bind("u42", bind);
    Map<String, Object> result = ((ReadableMap) bind.awaitSettled().value).toHashMap();
    assertEquals(true, result.get("aliasVerified"));
    assertEquals(true, result.get("tagsVerified"));
    assertEquals(true, result.get("registered"));
    assertTrue(EmployeePushModule.mayDisplay(application));

    RecordingPromise invalid = new RecordingPromise();
    Modules.of(EmployeePushModule.class).bind("not an alias", invalid);
    assertEquals("PUSH_ALIAS", invalid.awaitSettled().code);
  }

  @Test
  public void suppressDuringABindLetsTheNextBindRun() throws Exception {
    EmployeePushModule module = Modules.of(EmployeePushModule.class);
    RecordingPromise superseded = new RecordingPromise();
    module.bind("u5", superseded);
    module.suppress(new RecordingPromise());
    assertEquals("PUSH_BIND", superseded.awaitSettled().code);
    RecordingPromise next = new RecordingPromise();
    module.bind("u5", next);
    assertNull(next.awaitSettled().code);
    assertTrue(EmployeePushModule.mayDisplay(application));
  }

  @Test
  public void openedNotificationIsQueuedOnceAndTakenByJs() throws Exception {
    EmployeePushModule module = Modules.of(EmployeePushModule.class);
    application.getSharedPreferences("employee_push", Context.MODE_PRIVATE).edit().putBoolean("bound", true).apply();
    EmployeePushReceiver receiver = new EmployeePushReceiver();
    receiver.onNotifyMessageOpened(application, tap("{\"n_extras\":\"{\\\"type\\\":\\\"APPOINTMENT\\\",\\\"orderId\\\":42}\"}"));
    assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    receiver.onNotifyMessageOpened(application, tap("{\"type\":\"APPOINTMENT\",\"orderId\":42}"));
    assertNull(shadowOf(application).getNextStartedActivity());
    assertFalse(EmployeePushModule.opened(application, "{\"type\":\"APPOINTMENT\",\"orderId\":\"x\"}", "m-2"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("EmployeePushOpened", application.getReactContext().emittedEvents.get(application.getReactContext().emittedEvents.size() - 1)[0]);

    RecordingPromise taken = new RecordingPromise();
    module.takeOpened(taken);
    Map<String, Object> result = ((ReadableMap) taken.awaitSettled().value).toHashMap();
    assertEquals("APPOINTMENT", result.get("type"));
    assertEquals("42", result.get("orderId"));
    RecordingPromise again = new RecordingPromise();
    module.takeOpened(again);
    assertNull(again.awaitSettled().value);
  }

  @Test
  public void clearWithoutConsentIsNotConfirmedAndStopsPush() throws Exception {
    RecordingPromise bind = new RecordingPromise();
    Modules.of(EmployeePushModule.class).bind("u7", bind);
    bind.awaitSettled();
    JCollectionAuth.setAuth(application, false);
    RecordingPromise clear = new RecordingPromise();
    Modules.of(EmployeePushModule.class).clear(clear);
    for (int wait = 0; wait < 200 && !clear.settled; wait++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertEquals("PUSH_CLEAR", clear.code);
    assertFalse(EmployeePushModule.mayDisplay(application));
  }
}
