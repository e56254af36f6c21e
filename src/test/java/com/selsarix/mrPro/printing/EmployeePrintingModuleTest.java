package com.selsarix.mrPro.printing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.selsarix.mrPro.MainApplication;
import com.selsarix.mrPro.Modules;
import com.selsarix.mrPro.RecordingPromise;

import java.util.List;
import java.util.Map;

import meituanprinter.MeituanPrinterDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import sunmiservice.SunmiPrinterDevice;

@RunWith(RobolectricTestRunner.class)
public class EmployeePrintingModuleTest {
  private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
  private final ReadableArray receipt = JavaOnlyArray.of(
      Arguments.makeNativeMap(Map.of("kind", "text", "text", "Order 12", "align", "center", "title", true)),
      Arguments.makeNativeMap(Map.of("kind", "end", "lines", 2)));

  private static Map<String, Object> settle(RecordingPromise promise) throws InterruptedException {
    return ((ReadableMap) promise.awaitSettled().value).toHashMap();
  }

  @Test
  public void probedBuiltInPrinterPrintsTheReceipt() throws Exception {
    MeituanPrinterDevice device = new MeituanPrinterDevice("1.2");
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.meituan.pos.holygrail.sdk.printer.IPrinter").setPackage("com.meituan.pos.holygrail"),
        new ComponentName("com.meituan.pos.holygrail", "PrinterService"), device);
    EmployeePrintingModule module = Modules.of(EmployeePrintingModule.class);
    RecordingPromise probe = new RecordingPromise();
    module.probe(probe);
    Map<String, Object> probed = settle(probe);
    assertEquals("meituanM1", probed.get("backend"));
    assertEquals("1.2", probed.get("sdkVersion"));

    RecordingPromise print = new RecordingPromise();
    module.print(receipt, 1, print);
    Map<String, Object> result = settle(print);
    assertEquals("completed", result.get("status"));
    assertEquals(1.0, result.get("copiesCompleted"));
    assertEquals(List.of("2 5 Order 12", "feed 2"), device.printed);
  }

  @Test
  public void sunmiRowSplitsThirtyColumnsByWeight() throws Exception {
    ShadowBuild.setBrand("SUNMI");
    SunmiPrinterDevice device = new SunmiPrinterDevice("4.0");
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
        new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), device);
    EmployeePrintingModule module = Modules.of(EmployeePrintingModule.class);
    RecordingPromise probe = new RecordingPromise();
    module.probe(probe);
    assertEquals("sunmi", settle(probe).get("backend"));

    RecordingPromise print = new RecordingPromise();
    module.print(JavaOnlyArray.of(Arguments.makeNativeMap(Map.of("kind", "row", "columns", List.of(
        Map.of("text", "Tea", "weight", 2), Map.of("text", "2", "weight", 1, "align", "center"),
        Map.of("text", "9.00", "weight", 1, "align", "right", "bold", true))))), 1, print);
    assertEquals("completed", settle(print).get("status"));
    assertEquals(List.of("size 24.0", "raw [27, 69, 1]", "columns [Tea, 2, 9.00] [16, 7, 7] [0, 1, 2]"),
        device.printed);
  }

  @Test
  public void withoutPrinterProbeFallsBackToBluetoothAndPrintIsUnknown() throws Exception {
    EmployeePrintingModule module = Modules.of(EmployeePrintingModule.class);
    RecordingPromise probe = new RecordingPromise();
    module.probe(probe);
    assertEquals("bluetooth", settle(probe).get("backend"));

    RecordingPromise print = new RecordingPromise();
    module.print(receipt, 2, print);
    Map<String, Object> result = settle(print);
    assertEquals("unknown", result.get("status"));
    assertEquals(0.0, result.get("copiesSent"));
  }
}
