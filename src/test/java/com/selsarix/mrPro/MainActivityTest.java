package com.selsarix.mrPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startCreatesThePackageModulesAndHostsTheReactContext() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainApplication application = (MainApplication) activity.getApplication();
    List<String> names = new ArrayList<>();
    for (NativeModule module : application.getModules()) names.add(module.getName());
    assertEquals(MainActivityTest.MODULES, names);
    assertSame(activity, application.getReactContext().getCurrentActivity());
    assertEquals(LifecycleState.RESUMED, application.getReactContext().getLifecycleState());
  }

  static final List<String> MODULES = List.of("EmployeeWechat", "EmployeePrinting", "EmployeeReceiptImage", "RNCWebViewModule", "EmployeeDevice", "EmployeeAttendancePoster", "EmployeeUpgrade", "EmployeeScanner", "EmployeePush", "EmployeeVoice", "EmployeePhoneAuth");
}
