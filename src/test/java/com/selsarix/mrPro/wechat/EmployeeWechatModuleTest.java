package com.selsarix.mrPro.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.RecordingPromise;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wxsupport.PreparedShare;
import wxsupport.ShareBuilder;

@RunWith(RobolectricTestRunner.class)
public class EmployeeWechatModuleTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void shareRequestsAreBuiltFromJsInput() throws Exception {
    PreparedShare text = ShareBuilder.build(context, "shareText", Map.of("text", "hello", "scene", "timeline"), "t1");
    SendMessageToWX.Req request = (SendMessageToWX.Req) text.request;
    assertEquals("hello", ((WXTextObject) request.message.mediaObject).text);
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.scene);
    assertEquals("t1", request.transaction);
    assertNull(text.uri);

    File image = new File(context.getCacheDir(), "source.png");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    PreparedShare shared = ShareBuilder.build(context, "shareImage", Map.of("path", image.getPath()), "t2");
    SendMessageToWX.Req imageRequest = (SendMessageToWX.Req) shared.request;
    assertEquals(SendMessageToWX.Req.WXSceneSession, imageRequest.scene);
    assertEquals(shared.uri.toString(), ((WXImageObject) imageRequest.message.mediaObject).imagePath);
    assertEquals("content", shared.uri.getScheme());
    File copy = new File(new File(context.getCacheDir(), "wechat-share"), "t2.img");
    assertTrue(copy.exists());
    shared.release(context);
    assertFalse(copy.exists());
  }

  @Test(expected = IllegalArgumentException.class)
  public void shareWithoutRequiredValueFails() throws Exception {
    ShareBuilder.build(context, "customerService", Map.of("corpId", "c"), "t3");
  }

  @Test
  public void loginRejectsWhenWechatIsMissing() {
    Robolectric.buildActivity(MainActivity.class).setup();
    ReactApplicationContext reactContext = ((MainApplication) context).getReactContext();
    EmployeeWechatModule module = new EmployeeWechatModule(reactContext);
    RecordingPromise installed = new RecordingPromise();
    RecordingPromise login = new RecordingPromise();
    module.isInstalled(installed);
    module.requestAuth("t4", login);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(false, installed.value);
    assertEquals("not_installed", login.code);
  }
}
