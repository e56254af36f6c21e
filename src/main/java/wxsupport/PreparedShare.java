/*
 * A WeChat request ready to send, with the content URI of the file it shares, if any. release
 * takes back WeChat's read access and deletes the file.
 */
package wxsupport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.io.File;

public final class PreparedShare {
  public final BaseReq request;
  public final Uri uri;
  private final File file;

  PreparedShare(BaseReq request, Uri uri, File file) {
    this.request = request;
    this.uri = uri;
    this.file = file;
  }

  public void release(Context context) {
    if (uri != null) context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (file != null) file.delete();
  }
}
