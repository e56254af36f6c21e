/*
 * Builds the WeChat request for one performAction call from its JS data. "scene" picks the chat
 * ("session", the default), "timeline" or "favorite"; shareText takes "text"; shareImage takes the
 * image file "path", which is copied to the cache and shared through the app's FileProvider;
 * shareMiniProgram and openMiniProgram take "userName" and "path" (shareMiniProgram also
 * "webpageUrl", "title", "description"); customerService takes "corpId" and "url". A missing
 * required value throws IllegalArgumentException.
 */
package wxsupport;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

public final class ShareBuilder {
  private ShareBuilder() {}

  public static PreparedShare build(Context context, String action, Map<String, Object> values, String transaction)
      throws IOException {
    Uri uri = null;
    File file = null;
    BaseReq request;
    switch (action) {
      case "shareText": {
        WXTextObject text = new WXTextObject(required(values, "text"));
        WXMediaMessage message = new WXMediaMessage(text);
        message.description = text.text;
        request = message(message, values);
        break;
      }
      case "shareImage": {
        String path = required(values, "path");
        File dir = new File(context.getCacheDir(), "wechat-share");
        dir.mkdirs();
        file = new File(dir, transaction + ".img");
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path.startsWith("/") ? "file://" + path : path));
            OutputStream out = Files.newOutputStream(file.toPath())) {
          in.transferTo(out);
        }
        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".html-images", file);
        WXImageObject image = new WXImageObject();
        image.setImagePath(uri.toString());
        request = message(new WXMediaMessage(image), values);
        break;
      }
      case "shareMiniProgram": {
        WXMiniProgramObject mini = new WXMiniProgramObject();
        mini.userName = required(values, "userName");
        mini.path = optional(values, "path");
        mini.webpageUrl = optional(values, "webpageUrl");
        mini.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        WXMediaMessage message = new WXMediaMessage(mini);
        message.title = optional(values, "title");
        message.description = optional(values, "description");
        request = message(message, values);
        break;
      }
      case "openMiniProgram": {
        WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
        launch.userName = required(values, "userName");
        launch.path = optional(values, "path");
        launch.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        request = launch;
        break;
      }
      case "customerService": {
        WXOpenCustomerServiceChat.Req chat = new WXOpenCustomerServiceChat.Req();
        chat.corpId = required(values, "corpId");
        chat.url = required(values, "url");
        request = chat;
        break;
      }
      default:
        throw new IllegalArgumentException(action);
    }
    request.transaction = transaction;
    return new PreparedShare(request, uri, file);
  }

  private static SendMessageToWX.Req message(WXMediaMessage message, Map<String, Object> values) {
    SendMessageToWX.Req request = new SendMessageToWX.Req();
    request.message = message;
    String scene = optional(values, "scene");
    request.scene = "timeline".equals(scene) ? SendMessageToWX.Req.WXSceneTimeline
        : "favorite".equals(scene) ? SendMessageToWX.Req.WXSceneFavorite : SendMessageToWX.Req.WXSceneSession;
    return request;
  }

  private static String optional(Map<String, Object> values, String key) {
    Object value = values.get(key);
    return value == null ? null : value.toString();
  }

  private static String required(Map<String, Object> values, String key) {
    String value = optional(values, key);
    if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing " + key);
    return value;
  }
}
