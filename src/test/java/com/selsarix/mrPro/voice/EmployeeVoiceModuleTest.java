package com.selsarix.mrPro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.DefaultPushNotificationBuilder;
import cn.jpush.android.api.NotificationMessage;

import com.facebook.react.bridge.ReadableMap;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;
import com.selsarix.mrPro.push.EmployeePushModule;
import com.selsarix.mrPro.push.EmployeePushReceiver;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import voicecore.VoiceDispatcher;
import voicecore.VoicePlayer;

@RunWith(RobolectricTestRunner.class)
public class EmployeeVoiceModuleTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

  /** The player's engine, made ready, with what it spoke so far. */
  private static ShadowTextToSpeech speech() throws Exception {
    for (int wait = 0; wait < 100; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    Field field = VoicePlayer.class.getDeclaredField("speech");
    field.setAccessible(true);
    ShadowTextToSpeech speech = shadowOf((TextToSpeech) field.get(null));
    speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return speech;
  }

  private void enable() {
    application.getSharedPreferences("employee_voice", Context.MODE_PRIVATE).edit()
        .putBoolean("session_active", true).putBoolean("voice_reminder_service_enabled", true)
        .putLong("enabled_at", System.currentTimeMillis() - 60_000).apply();
  }

  private StatusBarNotification posted(String key, String title, long postTime) {
    return posted(key, new Notification.Builder(application, "orders").setContentTitle(title).build(), postTime);
  }

  private StatusBarNotification posted(String key, Notification notification, long postTime) {
    return new StatusBarNotification(application.getPackageName(), application.getPackageName(), 1, key,
        Process.myUid(), 0, notification, Process.myUserHandle(), null, postTime);
  }

  @Test
  public void playSpeaksTheTypeInTheForegroundOnly() throws Exception {
    EmployeeVoiceModule module = Modules.of(EmployeeVoiceModule.class);
    RecordingPromise background = new RecordingPromise();
    module.play("order", false, background);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("not_foreground", ((ReadableMap) background.value).toHashMap().get("reason"));

    Robolectric.buildActivity(MainActivity.class).setup();
    RecordingPromise unknown = new RecordingPromise();
    module.play("lottery", false, unknown);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("unknown_type", unknown.code);
    RecordingPromise played = new RecordingPromise();
    module.play("order", false, played);
    ShadowTextToSpeech speech = speech();
    assertEquals("您有新的预约订单", speech.getLastSpokenText());
    speech.getUtteranceProgressListener().onDone("employee_voice");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(true, ((ReadableMap) played.value).toHashMap().get("played"));
  }

  @Test
  public void pushedMessageIsAnnouncedWhileTheAppIsOpen() throws Exception {
    enable();
    application.getSharedPreferences("employee_push", Context.MODE_PRIVATE).edit().putBoolean("bound", true).apply();
    VoiceDispatcher.active = true;
    CustomMessage message = new CustomMessage();
    message.messageId = "c-1";
    message.title = "新订单";
    message.message = "3号场 19:00";
    new EmployeePushReceiver().onMessage(application, message);
    assertEquals("新订单，3号场 19:00", speech().getLastSpokenText());
    VoicePlayer.stop(true, null);
    VoiceDispatcher.active = false;
  }

  @Test
  public void notificationArrivingInTheBackgroundIsLeftToJPushAndSpokenByTheListener() throws Exception {
    RecordingPromise bind = new RecordingPromise();
    Modules.of(EmployeePushModule.class).bind("emp_40", bind);
    bind.awaitSettled();
    Robolectric.buildActivity(MainActivity.class).setup().pause();
    Modules.of(EmployeeVoiceModule.class).setContext(true, true, new RecordingPromise());
    shadowOf(Looper.getMainLooper()).idle();
    NotificationMessage message = new NotificationMessage();
    message.msgId = "n-1";
    message.notificationTitle = "新预约";
    message.notificationContent = "赵先生 09:00";
    EmployeePushReceiver receiver = new EmployeePushReceiver();
    receiver.onNotifyMessageArrived(application, message);
    assertNull(receiver.getNotification(application, message));
    Notification shown = new DefaultPushNotificationBuilder().buildNotification(application, message);
    EmployeeNotificationListener.handleNotification(application, posted("n-1", shown, System.currentTimeMillis()));
    assertEquals("新预约", speech().getLastSpokenText());
    VoicePlayer.stop(true, null);
  }

  @Test
  public void postedNotificationIsAnnouncedOnceAndAnExpiredOneIsNot() throws Exception {
    enable();
    long now = System.currentTimeMillis();
    EmployeeNotificationListener.handleNotification(application, posted("old", "过期提醒", now - 30 * 60_000));
    EmployeeNotificationListener.handleNotification(application, posted("new", "场馆通知", now));
    ShadowTextToSpeech speech = speech();
    assertEquals("场馆通知", speech.getLastSpokenText());
    assertFalse(speech.getSpokenTextList().contains("过期提醒"));
    speech.clearLastSpokenText();
    EmployeeNotificationListener.recentNotifications.evictAll();
    EmployeeNotificationListener.handleNotification(application, posted("new", "场馆通知", now));
    assertNull(speech().getLastSpokenText());
    VoicePlayer.stop(true, null);
  }

  @Test
  public void serviceGoesToTheForegroundOnlyWhileEnabled() {
    Robolectric.buildService(EmployeeVoiceService.class).create();
    assertNull(EmployeeVoiceService.instance);
    enable();
    EmployeeVoiceService service = Robolectric.buildService(EmployeeVoiceService.class).create().get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertEquals(service, EmployeeVoiceService.instance);
  }
}
