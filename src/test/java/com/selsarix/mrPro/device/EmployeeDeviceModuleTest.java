package com.selsarix.mrPro.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.RecordingPromise;

import java.io.File;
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

  private NativeModule module(String name) {
    for (NativeModule module : application.getModules()) if (module.getName().equals(name)) return module;
    throw new AssertionError(name + " is not registered");
  }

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
    EmployeeDeviceModule module = (EmployeeDeviceModule) module("EmployeeDevice");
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
    EmployeeDeviceModule module = (EmployeeDeviceModule) module("EmployeeDevice");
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
  public void contentReadyStartupEventIsSavedAndMarksContentReady() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    EmployeeDeviceModule module = (EmployeeDeviceModule) module("EmployeeDevice");
    module.recordStartup("{\"stage\":\"content_ready\",\"outcome\":\"ok\",\"secret\":1}");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(StartupState.contentReady);
    String saved = new String(java.nio.file.Files.readAllBytes(
        new File(activity.getExternalFilesDir(null), "startup-diagnostics.jsonl").toPath()));
    assertTrue(saved, saved.contains("\"stage\":\"content_ready\"") && !saved.contains("secret"));
  }

  @Test
  public void posterRefusesAnOutOfRangeBackground() {
    EmployeeAttendancePosterModule poster = (EmployeeAttendancePosterModule) module("EmployeeAttendancePoster");
    RecordingPromise promise = new RecordingPromise();
    poster.render(6, "Li", "Store 3", "09:00", promise);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("invalid", promise.code);
  }
}
