package com.selsarix.mrPro.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.facebook.react.bridge.ReadableMap;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class EmployeeUpgradeModuleTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
  private final ShadowDownloadManager downloads =
      shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));

  private static Map<String, Object> answer(RecordingPromise promise) throws InterruptedException {
    return ((ReadableMap) promise.awaitSettled().value).toHashMap();
  }

  private ShadowDownloadManager.ShadowRequest request(Map<String, Object> snapshot) {
    return Shadow.extract(downloads.getRequest(((Double) snapshot.get("downloadId")).longValue()));
  }

  @Test
  public void startDownloadEnqueuesAnHttpsUpdateOnceAndReportsProgress() throws Exception {
    EmployeeUpgradeModule module = Modules.of(EmployeeUpgradeModule.class);
    RecordingPromise plain = new RecordingPromise();
    module.startDownload("http://updates.localhost/mrPro.apk", "2.10.3", false, plain);
    assertEquals("invalid_download_url", plain.code);

    Map<String, Object> started = start(module);
    ShadowDownloadManager.ShadowRequest request = request(started);
    assertEquals("https://updates.localhost/mrPro.apk", request.getUri().toString());
    request.setStatus(DownloadManager.STATUS_RUNNING);
    request.setBytesSoFar(1024);
    request.setTotalSize(4096);
    Map<String, Object> again = start(module);
    assertEquals(started.get("downloadId"), again.get("downloadId"));
    assertEquals("downloading", again.get("status"));
    assertEquals(1024.0, again.get("bytesDownloaded"));

    RecordingPromise other = new RecordingPromise();
    module.queryDownload((Double) started.get("downloadId") + 1, other);
    assertEquals("download_not_found", other.code);
  }

  private static Map<String, Object> start(EmployeeUpgradeModule module) throws InterruptedException {
    RecordingPromise promise = new RecordingPromise();
    module.startDownload("https://updates.localhost/mrPro.apk", "2.10.3", false, promise);
    return answer(promise);
  }

  @Test
  public void installRefusesADownloadedFileThatIsNotAnAppAndDropsTheDownload() throws Exception {
    File download = new File(application.getFilesDir(), "mrPro-2.10.3.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(download))) {
      zip.putNextEntry(new ZipEntry("assets/index.android.bundle"));
      zip.write("bundle".getBytes());
    }
    ContentProvider provider = new ContentProvider() {
      @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(download, ParcelFileDescriptor.MODE_READ_ONLY);
      }
      @Override public boolean onCreate() { return true; }
      @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
      @Override public String getType(Uri uri) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    };
    ProviderInfo info = new ProviderInfo();
    info.authority = "downloads";
    provider.attachInfo(application, info);
    ShadowContentResolver.registerProviderInternal("downloads", provider);
    EmployeeUpgradeModule module = Modules.of(EmployeeUpgradeModule.class);
    Map<String, Object> started = start(module);
    ShadowDownloadManager.ShadowRequest request = request(started);
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    request.setTotalSize(download.length());

    RecordingPromise install = new RecordingPromise();
    module.installDownloadedApk((Double) started.get("downloadId"), install);
    Map<String, Object> result = answer(install);
    assertEquals("failed", result.get("status"));
    assertEquals("invalid_apk", result.get("errorCode"));
    RecordingPromise query = new RecordingPromise();
    module.queryDownload((Double) started.get("downloadId"), query);
    assertEquals("download_not_found", query.code);
  }
}
