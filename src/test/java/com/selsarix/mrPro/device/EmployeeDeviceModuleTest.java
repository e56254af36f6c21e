package com.selsarix.mrPro.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import startup.StartupState;

@RunWith(RobolectricTestRunner.class)
public class EmployeeDeviceModuleTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

  private ShadowLocationManager locations() {
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
    locations.setLocationEnabled(true);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    return locations;
  }

  private static Map<String, Object> answer(RecordingPromise promise) {
    shadowOf(Looper.getMainLooper()).idle();
    return ((ReadableMap) promise.value).toHashMap();
  }

  @Test
  public void locationRequestAnswersWithTheFirstFix() {
    ShadowLocationManager locations = locations();
    EmployeeDeviceModule module = Modules.of(EmployeeDeviceModule.class);
    RecordingPromise promise = new RecordingPromise();
    module.getLocation("clock-in", true, promise);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(promise.settled);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.2);
    fix.setLongitude(121.5);
    fix.setAccuracy(8);
    fix.setTime(System.currentTimeMillis());
    locations.simulateLocation(fix);
    Map<String, Object> result = answer(promise);
    assertEquals(true, result.get("success"));
    assertEquals(31.2, result.get("latitude"));
  }

  @Test
  public void cancelledAndTimedOutRequestsAnswerWithTheirReason() {
    locations();
    EmployeeDeviceModule module = Modules.of(EmployeeDeviceModule.class);
    RecordingPromise cancelled = new RecordingPromise();
    module.getLocation("a", true, cancelled);
    shadowOf(Looper.getMainLooper()).idle();
    module.cancelLocation("a");
    assertEquals("cancelled", answer(cancelled).get("reason"));
    RecordingPromise late = new RecordingPromise();
    module.getLocation("b", true, late);
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
    assertEquals("timeout", answer(late).get("reason"));
  }

  @Test
  public void versionInfoReportsTheManifestVersionAndTheSignerDigest() {
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[] {new Signature("cert".getBytes())});
    shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signingInfo = signing;
    RecordingPromise promise = new RecordingPromise();
    Modules.of(EmployeeDeviceModule.class).getVersionInfo(promise);
    Map<String, Object> info = answer(promise);
    assertEquals("1.0", info.get("version"));
    assertEquals("1", info.get("buildNumber"));
    assertEquals("CD1B5069963D9878F92F1CFBE77F8912CDD5B2ED", info.get("buildSignature"));
  }

  @Test
  public void contentReadyStartupEventIsSavedAndMarksContentReady() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    EmployeeDeviceModule module = Modules.of(EmployeeDeviceModule.class);
    module.recordStartup("{\"stage\":\"content_ready\",\"outcome\":\"ok\",\"secret\":1}");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(StartupState.contentReady);
    String saved = new String(java.nio.file.Files.readAllBytes(
        new File(activity.getExternalFilesDir(null), "startup-diagnostics.jsonl").toPath()));
    assertTrue(saved, saved.contains("\"stage\":\"content_ready\"") && !saved.contains("secret"));
  }

  @Test
  public void posterRefusesAnOutOfRangeBackground() {
    EmployeeAttendancePosterModule poster = Modules.of(EmployeeAttendancePosterModule.class);
    RecordingPromise promise = new RecordingPromise();
    poster.render(6, "Li", "Store 3", "09:00", promise);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("invalid", promise.code);
  }

  @Test
  public void posterDrawsTheFetchedBackgroundIntoAPng() throws Exception {
    Bitmap background = Bitmap.createBitmap(750, 1000, Bitmap.Config.ARGB_8888);
    background.eraseColor(0xFF3366CC);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    background.compress(Bitmap.CompressFormat.PNG, 100, png);
    List<String> paths = new ArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      paths.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    // The poster's asset host is pointed at this server for the rest of the run.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
      }
    });
    EmployeeAttendancePosterModule poster = Modules.of(EmployeeAttendancePosterModule.class);
    RecordingPromise promise = new RecordingPromise();
    poster.render(3, "Li", "Store 3", "09:00", promise);
    promise.awaitSettled();
    server.stop(0);
    assertEquals(List.of("/resources/app-pro/employee/attendance/bg/3.png"), paths);
    String dataUrl = (String) promise.value;
    byte[] image = Base64.decode(dataUrl.substring("data:image/png;base64,".length()), Base64.DEFAULT);
    Bitmap drawn = BitmapFactory.decodeByteArray(image, 0, image.length);
    assertEquals(600, drawn.getWidth());
    assertEquals(1160, drawn.getHeight());
  }
}
