/*
 * Exposes receipt printing to JavaScript as the EmployeePrinting module, using one of three
 * backends: a meituanM1 built-in printer, a sunmi printer service driven by raw binder
 * transactions, or a saved Bluetooth printer sent ESC/POS bytes. probe runs on the single worker
 * thread, sets the backend field and reports any saved Bluetooth selection. scan and finishScan
 * run on the main looper and collect bonded and discovered devices for two seconds, and select
 * stores the chosen address in preferences. print copies the command list, then on the worker
 * prints each copy through the backend the last probe chose. Before each copy it checks a
 * generation counter, so cancel, invalidate or the manager callback can stop the job.
 */
package com.selsarix.mrPro.printing;

import compat.ReceiverCompat;

import printersupport.MeituanLatchCallback;
import printersupport.MeituanPrinterManager;
import printersupport.MeituanProbeResult;
import printersupport.SunmiBooleanCallback;
import printersupport.SunmiLatchCallback;

import sunmiservice.SunmiServiceProxy;
import sunmiservice.SunmiService;

import meituanprinter.MeituanPrinterProxy;
import meituanprinter.MeituanPrinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import progress.ProgressReporter;

public final class EmployeePrintingModule extends ReactContextBaseJavaModule {
  /**
   * Main-looper handler; scan state, the receiver and the timers are only touched from runnables
   * run on this looper, so they need no locking.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs probe and print tasks one after another; after invalidate shuts it down,
   * enqueue and print reject with cancelled.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set by print before a job is queued and cleared in the job's finally block or on rejection, so
   * a second print while one runs is rejected with busy.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  private final SharedPreferences preferences;
  private final MeituanPrinterManager meituan;
  /**
   * Keyed by address, so a bonded device that discovery reports again is stored once and keeps its
   * earlier place; bonded devices therefore come first in the list scan returns.
   */
  private final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
  private BroadcastReceiver receiver;
  /**
   * Promise of the scan in progress; non-null means a scan is running and finishScan still owes it
   * a result.
   */
  private Promise scanning;
  /**
   * Volatile because the worker creates it while cancel, the main-thread watchdog and the print
   * finally block may close it from other threads.
   */
  private volatile BluetoothSocket socket;
  /**
   * Job token: print captures it at submit time and a job stops once it differs; cancel and
   * bumpGeneration advance it.
   */
  private volatile int generation;
  /**
   * Set once by invalidate and checked before queuing work and between copies.
   */
  private volatile boolean invalidated;
  /**
   * Written by probe on the worker; print uses whatever the last probe chose, and falls back to
   * bluetooth if probe never ran.
   */
  private String backend = "bluetooth";
  /**
   * Set and cleared by the connection callbacks on the main thread but read on the worker, hence
   * volatile.
   */
  private volatile SunmiService sunmi;
  private ServiceConnection sunmiConnection;

  public EmployeePrintingModule(ReactApplicationContext context) {
    super(context);
    preferences = context.getSharedPreferences("employee_printing", Context.MODE_PRIVATE);
    // The manager gets bumpGeneration, so it can end a running job by advancing the generation.
    meituan = new MeituanPrinterManager(context, this::bumpGeneration);
  }

  @NonNull
  @Override
  public String getName() {
    return "EmployeePrinting";
  }

  @ReactMethod
  public void probe(Promise promise) {
    // Runs on the worker, which keeps the blocking probe and the bind wait of up to three seconds
    // off the JS and main threads.
    enqueue(promise, () -> {
      try {
        MeituanProbeResult meituanProbe = meituan.probe();
        String sunmiVersion = null;
        // The order sets priority: meituanM1 wins when available, the sunmi service is tried next,
        // and Bluetooth is the fallback.
        if (meituanProbe.available) {
          backend = "meituanM1";
          // Despite the variable name, this holds the meituanM1 SDK version that the probe
          // reported.
          sunmiVersion = meituanProbe.sdkVersion;
        }
        else if (connectSunmi()) {
          backend = "sunmi";
          SunmiServiceProxy proxy = (SunmiServiceProxy) sunmi;
          // Raw binder call: writes the interface token, sends transaction 7 and reads the string
          // reply as the version; readException rethrows a remote failure, which ends in the
          // probe_failed catch.
          Parcel versionRequest = Parcel.obtain();
          Parcel versionReply = Parcel.obtain();
          try {
            versionRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
            proxy.remote.transact(7, versionRequest, versionReply, 0);
            versionReply.readException();
            sunmiVersion = versionReply.readString();
          }
          finally {
            // Parcels come from a pool, so both are recycled even when the call throws.
            versionReply.recycle();
            versionRequest.recycle();
          }
        }
        else {
          backend = "bluetooth";
        }
        
        WritableMap result = Arguments.createMap();
        result.putString("backend", backend);
        // Asks the user to pick a Bluetooth printer on the fallback path; otherwise reports that a
        // built-in printer was found.
        result.putString("message",
          backend.equals("bluetooth")
            ? "请选择蓝牙打印机"
            : "已检测到内置打印机"
        );
        
        if (sunmiVersion != null) {
            result.putString("sdkVersion", sunmiVersion);
        }

        // A saved selection is reported whichever backend was chosen; the name shows as -- when
        // none is stored.
        String selectedAddress = preferences.getString("address", null);
        if (selectedAddress != null) {
          WritableMap selected = Arguments.createMap();
          selected.putString("address", selectedAddress);
          selected.putString("name", preferences.getString("name", "--"));
          result.putMap("selected", selected);
        }
        promise.resolve(result);
      }
      catch (Exception ignored) {
        // Any failure, binder errors and bad casts included, rejects, so the caller can run
        // detection again.
        promise.reject("probe_failed", "打印机检测失败，请重新检测");
      }
    });
  }

  @ReactMethod
  public void scan(Promise promise) {
    // All scan state lives on the main thread, so the whole body is posted there and the promise
    // settles later.
    main.post(() -> {
      // Only one scan runs at a time; a second call is rejected instead of sharing the first
      // promise.
      if (scanning != null) {
        promise.reject("busy", "正在扫描设备");
        return;
      }
      BluetoothAdapter adapter = bluetooth();
      // From Android 12, bluetoothAllowed needs BLUETOOTH_CONNECT; a missing adapter is reported
      // with the same permission code.
      if (adapter == null || !bluetoothAllowed()) {
        promise.reject("permission_denied", "请允许蓝牙权限");
        return;
      }
      try {
        if (!adapter.isEnabled()) {
          promise.reject("bluetooth_off", "请先开启系统蓝牙");
          return;
        }
        // Bonded devices are listed up front, so they still appear if discovery finds nothing in
        // the window.
        devices.clear();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
          devices.put(device.getAddress(), device);
        }
        // Recorded before the receiver is registered and discovery starts, so the catch below or
        // finishScan can settle it if a later step throws.
        scanning = promise;
        receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // Only discovery results are kept; this runs on the main thread like finishScan, so
            // the map needs no lock.
            if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
              return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
              devices.put(device.getAddress(), device);
            }
          }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // From Android 13 (TIRAMISU) registration goes through
        // ReceiverCompat.registerExported; older releases call registerReceiver directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ReceiverCompat.registerExported(getReactApplicationContext(), receiver, filter);
        }
        else {
          getReactApplicationContext().registerReceiver(receiver, filter);
        }
        adapter.startDiscovery();
        // Discovery is cut off after two seconds; this timer or stopScan ends in finishScan, which
        // resolves the promise with what was found.
        main.postDelayed(stopScanTimer, 2000);
      }
      catch (Exception ignored) {
        // Clears scanning before finishScan so that finishScan does not resolve it with a device
        // list; this path rejects instead.
        Promise pending = scanning;
        scanning = null;
        finishScan();
        if (pending != null) {
          pending.reject("scan_failed", "蓝牙扫描失败，请检查系统权限和蓝牙开关");
        }
      }
    });
  }

  @ReactMethod
  public void stopScan() {
    // Posted because finishScan touches main-thread state; with no scan running it only cancels
    // discovery and resolves nothing.
    main.post(this::finishScan);
  }

  /**
   * Kept as one Runnable instance so finishScan can remove the pending two-second timer by
   * identity.
   */
  private final Runnable stopScanTimer = this::finishScan;

  /**
   * Ends a scan from any path: removes the timer, cancels discovery when allowed, unregisters the
   * receiver, then resolves the waiting promise with every collected device. Because scanning is
   * cleared before it is settled, a stopScan followed by the timer, or the reverse, settles the
   * promise once.
   */
  private void finishScan() {
    main.removeCallbacks(stopScanTimer);
    try {
      BluetoothAdapter adapter = bluetooth();
      if (adapter != null && bluetoothAllowed()) {
        adapter.cancelDiscovery();
      }
    }
    catch (Exception ignored) {}
    if (receiver != null) {
      try {
        // Unregister errors are swallowed, so the promise below is still settled.
        getReactApplicationContext().unregisterReceiver(receiver);
      }
      catch (Exception ignored) {}
      receiver = null;
    }
    Promise pending = scanning;
    scanning = null;
    if (pending != null) {
      try {
        WritableArray availableDevices = Arguments.createArray();
        // getName can throw SecurityException once the connect permission is revoked; the scan is
        // then rejected and no list is returned.
        for (BluetoothDevice device : devices.values()) {
          WritableMap availableDevice = Arguments.createMap();
          availableDevice.putString("address", device.getAddress());
          availableDevice.putString(
            "name",
            device.getName() == null ? "--" : device.getName()
          );
          availableDevices.pushMap(availableDevice);
        }
        pending.resolve(availableDevices);
      }
      catch (SecurityException ignored) {
        pending.reject("permission_denied", "蓝牙权限已撤销，请重新开启");
      }
    }
  }

  @ReactMethod
  public void select(String address, String name, Promise promise) {
    // Only the address format is checked: upper-case hex pairs separated by colons. The device
    // need not be bonded or seen in a scan, and a null name removes the stored name, which probe
    // then shows as --.
    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
      promise.reject("invalid_device", "蓝牙设备地址无效");
      return;
    }
    preferences.edit().putString("address", address).putString("name", name).apply();
    promise.resolve(null);
  }

  @ReactMethod
  public void print(ReadableArray data, int copies, Promise promise) {
    // Limits are 1 to 100 copies and at most 10000 commands; they are checked before the busy flag
    // is taken, so an invalid call never blocks a later print.
    if (copies < 1 || copies > 100 || data.size() > 10000) {
      promise.reject("invalid_data", "打印数据无效");
      return;
    }
    // An atomic test-and-set admits one print; every exit below that does not reach the worker
    // must clear the flag again.
    if (!busy.compareAndSet(false, true)) {
      promise.reject("busy", "正在打印");
      return;
    }
    // Converted into plain Java lists and maps before queuing, so the worker reads only this copy.
    ArrayList<Object> copy = data.toArrayList();
    // Captured before the invalidated check, so a cancel issued after this point is seen by the
    // worker's per-copy check.
    int currentGeneration = generation;
    if (invalidated) {
      busy.set(false);
      promise.reject("cancelled", "打印模块已关闭");
      return;
    }
    try {
      worker.execute(() -> {
        int completed = 0;
        int sent = 0;
        try {
          byte[] bytes = null;
          // The ESC/POS bytes are built once and reused for every copy; the other backends send
          // the command list directly.
          if (backend.equals("bluetooth")) {
            bytes = encode(copy);
          }
          
          // copies was checked to be 1 to 100, so the loop runs at least once.
          for (int index = 0; index < copies; index++) {
            // The built-in backends see a cancel only here, between copies; Bluetooth can also be
            // cut short mid-copy, because cancel closes the socket.
            if (currentGeneration != generation || invalidated) {
              throw new IOException("已取消打印");
            }
            
            if (backend.equals("meituanM1")) {
              printMeituan(copy);
              // completed counts copies a built-in printer confirmed; a Bluetooth copy counts only
              // as sent, since its bytes get no reply from the printer.
              completed++;
            }
            else if (backend.equals("sunmi")) {
              printSunmi(copy);
              completed++;
            }
            else {
              printBluetooth(bytes, currentGeneration);
            }
            sent++;
          }
          
          // Example: three copies over Bluetooth resolve with status sent, copiesCompleted 0 and
          // copiesSent 3; on a built-in backend both counters are 3 and the status is completed.
          WritableMap result = Arguments.createMap();
          result.putString("status", backend.equals("bluetooth") ? "sent" : "completed");
          result.putString("message", "打印成功");
          result.putInt("copiesCompleted", completed);
          result.putInt("copiesSent", sent);
          promise.resolve(result);
        }
        catch (Exception ignored) {
          // Failures resolve with status unknown rather than reject, because part of a copy may
          // already have printed; a failure during copy 2 reports sent 1.
          WritableMap unknown = Arguments.createMap();
          unknown.putString("status", "unknown");
          unknown.putString(
            "message",
            "打印结果未确认（已确认发送" + sent + "份，当前份可能部分输出），请检查设备和小票后再操作"
          );
          unknown.putInt("copiesCompleted", completed);
          unknown.putInt("copiesSent", sent);
          promise.resolve(unknown);
        }
        finally {
          // Runs for every backend; closeSocket does nothing when no socket is open.
          closeSocket();
          busy.set(false);
        }
      });
    }
    catch (RejectedExecutionException ignored) {
      // The worker was shut down by invalidate between the checks above and execute.
      busy.set(false);
      promise.reject("cancelled", "打印模块已关闭");
    }
  }

  /**
   * Turns the command list into one ESC/POS byte stream for Bluetooth. A list whose only entry is
   * escpos is passed through as raw bytes after each value is checked; any other list is read as
   * feed, end or text commands, and each text line gets its own alignment, bold and size prefix.
   * Any invalid entry throws, which print reports as an unknown result.
   */
  private byte[] encode(ArrayList<Object> data) throws Exception {
    // Raw mode applies only when escpos is the sole command; mixed with others, an escpos entry
    // falls to the text branch and throws there, because it has no text.
    if (data.size() == 1 && "escpos".equals(((Map<?, ?>) data.get(0)).get("kind"))) {
      Object rawBytes = ((Map<?, ?>) data.get(0)).get("bytes");
      if (!(rawBytes instanceof List)) {
        throw new IOException("Invalid ESC/POS data");
      }
      List<?> list = (List<?>) rawBytes;
      // Up to 2,000,000 bytes are allowed; an empty payload is refused.
      if (list.isEmpty() || list.size() > 2_000_000) {
        throw new IOException("Invalid ESC/POS length");
      }
      byte[] payload = new byte[list.size()];
      for (int index = 0; index < list.size(); index++) {
        Object value = list.get(index);
        if (!(value instanceof Number)) {
          throw new IOException("Invalid ESC/POS byte");
        }
        double number = ((Number) value).doubleValue();
        // Each value must be a whole number from 0 to 255: 65.0 passes, but 65.5, -1, 256 and NaN
        // are refused.
        if (!Double.isFinite(number) || number < 0 || number > 255 || number != Math.floor(number)) {
          throw new IOException("Invalid ESC/POS byte");
        }
        // intValue and then the byte cast keep the low eight bits, so 200 is stored as the signed
        // byte -56 and goes out as 0xC8.
        payload[index] = (byte) ((Number) value).intValue();
      }
      return payload;
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // ESC @ resets the printer
    byte[] initialize = new byte[]{27, 64};
    output.write(initialize);
    for (Object rawCommand : data) {
      Map<?, ?> command = (Map<?, ?>) rawCommand;
      String kind = (String) command.get("kind");
      // feed and end both write ESC d with the line count; end then adds GS V 0 to cut.
      if (kind.equals("feed") || kind.equals("end")) {
        // A missing lines value throws NullPointerException, which print handles like any other
        // failure.
        int lines = ((Number) command.get("lines")).intValue();
        // The count must fit the single unsigned byte that follows ESC d.
        if (lines < 1 || lines > 255) {
          throw new IOException();
        }
        output.write(new byte[]{27, 100, (byte) lines});
        if (kind.equals("end")) {
          output.write(new byte[]{29, 86, 0});
        }
        continue;
      }
      String text = (String) command.get("text");
      // Text containing ESC (27) or GS (29) is refused, so it cannot insert its own printer
      // commands; 20000 characters is the cap per line.
      if (text == null || text.length() > 20_000 || text.indexOf(27) >= 0 || text.indexOf(29) >= 0) {
        throw new IOException();
      }
      // Missing or unknown align values print left-aligned.
      byte align = (byte) ("center".equals(command.get("align")) ? 1 : "right".equals(command.get("align")) ? 2 : 0);
      byte flags = (byte) (Boolean.TRUE.equals(command.get("bold")) ? 1 : 0);
      byte size = (byte) (Boolean.TRUE.equals(command.get("title")) ? 17 : 0);
      // alignment, bold, character size, then FS & for double-byte text
      byte[] prefix = new byte[]{27, 97, align, 27, 69, flags, 29, 33, size, 28, 38};
      output.write(prefix);
      // GBK with REPORT makes any character that has no GBK form throw CharacterCodingException
      // instead of being replaced.
      ByteBuffer encoded = Charset.forName("GBK")
        .newEncoder()
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .encode(CharBuffer.wrap(text));
      // Only the remaining bytes of the encoded buffer are copied, not its whole capacity.
      byte[] textBytes = new byte[encoded.remaining()];
      encoded.get(textBytes);
      output.write(textBytes);
      // A line feed ends each text line.
      output.write(10);
    }
    return output.toByteArray();
  }

  @ReactMethod
  public void cancel() {
    // Advancing generation stops the running job at its next check; closing the socket makes a
    // Bluetooth connect or write in progress fail, and any scan ends with its results.
    generation++;
    closeSocket();
    stopScan();
  }

  @Override
  public void invalidate() {
    // Set first, so no new work is queued while teardown runs.
    invalidated = true;
    cancel();
    MeituanPrinterManager meituanManager = meituan;
    boolean notify;
    long timer;
    // Manager state is reset under its lock; counting down ready releases any thread waiting on
    // that latch.
    synchronized (meituanManager.lock) {
      notify = meituanManager.connected || meituanManager.opened;
      timer = meituanManager.timerId;
      meituanManager.closed = true;
      meituanManager.timerId = 0L;
      meituanManager.connected = false;
      meituanManager.opened = false;
      meituanManager.ready.countDown();
      meituanManager.holder = null;
      meituanManager.pending = null;
      meituanManager.pendingCallback = null;
    }
    // The timer is cancelled outside the lock, and only if the manager was connected or opened;
    // its id was copied before the field was zeroed.
    if (notify) {
      try {
        meituanManager.service.cancelTimer(timer);
      }
      catch (RuntimeException ignored) {}
    }
    // unbindService throws for a connection that is no longer registered; that error is ignored.
    if (sunmiConnection != null) {
      try {
        getReactApplicationContext().unbindService(sunmiConnection);
      }
      catch (Exception ignored) {}
    }
    // shutdown lets the current task finish; later execute calls throw RejectedExecutionException,
    // which enqueue and print turn into cancelled.
    worker.shutdown();
    super.invalidate();
  }

  /**
   * Sends one copy over an RFCOMM socket to the saved address in 20-byte chunks with 20 ms pauses,
   * then waits five seconds before closing. A watchdog on the main thread closes the socket if
   * connecting or sending runs over, so the blocked call fails.
   */
  private void printBluetooth(byte[] bytes, int currentGeneration) throws Exception {
    if (!bluetoothAllowed()) {
      throw new IOException();
    }
    BluetoothAdapter adapter = bluetooth();
    String address = preferences.getString("address", null);
    if (adapter == null || !adapter.isEnabled() || address == null) {
      throw new IOException();
    }
    // A running discovery slows down connection attempts, so it is cancelled before connecting.
    adapter.cancelDiscovery();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    socket = device.createInsecureRfcommSocketToServiceRecord(
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    );
    // The field lets cancel and the watchdog close the socket; the local copy keeps this call on
    // the socket it created even after the field is cleared.
    BluetoothSocket current = socket;
    Runnable connectionTimeout = this::closeSocket;
    // Connection watchdog: 15 seconds to connect.
    main.postDelayed(connectionTimeout, 15_000L);
    try {
      current.connect();
      main.removeCallbacks(connectionTimeout);
      // After connecting, the watchdog is re-armed with 20 s plus 20 ms per started 20-byte chunk:
      // 1000 bytes give (1000+19)/20 = 50 chunks, so 20000 + 1000 = 21000 ms.
      main.postDelayed(
        connectionTimeout,
        20_000L + (((long) bytes.length + 19L) / 20L) * 20L
      );
      OutputStream output = current.getOutputStream();
      for (int offset = 0; offset < bytes.length; offset += 20) {
        // Before each chunk, ProgressReporter is handed a check that this job's generation is
        // still current and the module is still live.
        ProgressReporter.report(() -> isCurrent(currentGeneration));
        int size = Math.min(20, bytes.length - offset);
        output.write(bytes, offset, size);
        Thread.sleep(20);
      }
      ProgressReporter.report(() -> isCurrent(currentGeneration));
      output.flush();
      // Keeps the socket open for five seconds in 100 ms steps, with the same check at each step,
      // before the finally block closes it.
      for (int waited = 0; waited < 5000; waited += 100) {
        ProgressReporter.report(() -> isCurrent(currentGeneration));
        Thread.sleep(100);
      }
      ProgressReporter.report(() -> isCurrent(currentGeneration));
    }
    finally {
      // Removed here too, so a late watchdog cannot close a socket opened for the next copy.
      main.removeCallbacks(connectionTimeout);
      closeSocket();
    }
  }

  /**
   * Prints one copy on the meituanM1 printer through raw binder transactions. Transactions 2 and 1
   * must each reply 0, then each command is sent, then transaction 15 commits with a callback
   * binder whose result must arrive as 0 within 15 seconds. The finally block closes the printer
   * whether or not the copy succeeds.
   */
  private void printMeituan(ArrayList<Object> data) throws Exception {
    MeituanPrinter printer = meituan.getPrinter();
    // A null printer fails the copy before any output.
    if (printer == null) {
      throw new IOException();
    }
    try {
      int openStatus;
      Parcel openRequest = Parcel.obtain();
      Parcel openReply = Parcel.obtain();
      try {
        openRequest.writeInterfaceToken("com.meituan.pos.holygrail.sdk.printer.IPrinter");
        ((MeituanPrinterProxy) printer).remote.transact(2, openRequest, openReply, 0);
        openReply.readException();
        openStatus = openReply.readInt();
      }
      finally {
        openReply.recycle();
        openRequest.recycle();
      }
      // A nonzero status from transaction 2 aborts before anything is queued.
      if (openStatus != 0) {
        throw new IOException();
      }
      int cleanStatus;
      Parcel cleanRequest = Parcel.obtain();
      Parcel cleanReply = Parcel.obtain();
      try {
        cleanRequest.writeInterfaceToken("com.meituan.pos.holygrail.sdk.printer.IPrinter");
        ((MeituanPrinterProxy) printer).remote.transact(1, cleanRequest, cleanReply, 0);
        cleanReply.readException();
        cleanStatus = cleanReply.readInt();
      }
      finally {
        cleanReply.recycle();
        cleanRequest.recycle();
      }
      if (cleanStatus != 0) {
        throw new IOException();
      }
      for (Object rawCommand : data) {
        Map<?, ?> command = (Map<?, ?>) rawCommand;
        // Every non-text command, end included, is sent as transaction 14 with its line count.
        if (!"text".equals(command.get("kind"))) {
          int lines = ((Number) command.get("lines")).intValue();
          Parcel feedRequest = Parcel.obtain();
          Parcel feedReply = Parcel.obtain();
          try {
            feedRequest.writeInterfaceToken("com.meituan.pos.holygrail.sdk.printer.IPrinter");
            feedRequest.writeInt(lines);
            ((MeituanPrinterProxy) printer).remote.transact(14, feedRequest, feedReply, 0);
            feedReply.readException();
          }
          finally {
            feedReply.recycle();
            feedRequest.recycle();
          }
          continue;
        }
        
        // This backend numbers alignment from 1 (left 1, center 2, right 3) and uses size 5 for
        // titles and 1 otherwise; bold is not sent.
        int size = Boolean.TRUE.equals(command.get("title")) ? 5 : 1;
        int align = "center".equals(command.get("align")) ? 2 : "right".equals(command.get("align")) ? 3 : 1;
        String textToPrint = (String) command.get("text");
        ((MeituanPrinterProxy) printer).printText(align, size, textToPrint);
      }
      CountDownLatch latch = new CountDownLatch(1);
      // Starts at -1, so a callback that never writes a value counts as a failure.
      int[] result = new int[]{-1};
      MeituanLatchCallback callback = new MeituanLatchCallback(result, latch);
      Parcel commitRequest = Parcel.obtain();
      Parcel commitReply = Parcel.obtain();
      try {
        commitRequest.writeInterfaceToken("com.meituan.pos.holygrail.sdk.printer.IPrinter");
        commitRequest.writeStrongBinder(callback);
        ((MeituanPrinterProxy) printer).remote.transact(15, commitRequest, commitReply, 0);
        commitReply.readException();
      }
      finally {
        commitReply.recycle();
        commitRequest.recycle();
      }
      // Fails on a 15-second timeout or any nonzero callback result; an interrupt during await
      // propagates as well.
      if (!latch.await(15, TimeUnit.SECONDS) || result[0] != 0) {
        throw new IOException();
      }
    }
    finally {
      ((MeituanPrinterProxy) printer).close();
    }
  }

  /**
   * Prints one copy through the sunmi service. It binds if needed, requires transaction 33 to
   * report status 1 and sends transaction 27. It then sends each command with a shared callback,
   * and finally transaction 38 with a completion callback that must report 0 within 15 seconds.
   */
  private void printSunmi(ArrayList<Object> data) throws Exception {
    if (!connectSunmi()) {
      throw new IOException();
    }
    int printerStatus;
    Parcel statusRequest = Parcel.obtain();
    Parcel statusReply = Parcel.obtain();
    try {
      statusRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
      ((SunmiServiceProxy) sunmi).remote.transact(33, statusRequest, statusReply, 0);
      statusReply.readException();
      printerStatus = statusReply.readInt();
    }
    finally {
      statusReply.recycle();
      statusRequest.recycle();
    }
    // Any status other than 1 fails the copy before anything is sent.
    if (printerStatus != 1) {
      throw new IOException();
    }
    
    CountDownLatch latch = new CountDownLatch(1);
    int[] latchResult = new int[]{-1};
    AtomicBoolean hasError = new AtomicBoolean(false);
    // One callback instance goes with every command, so hasError gathers the outcome of all of
    // them and is checked once at the end.
    SunmiBooleanCallback callback = new SunmiBooleanCallback(hasError);

    Parcel initRequest = Parcel.obtain();
    Parcel initReply = Parcel.obtain();
    try {
      initRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
      initRequest.writeInt(1);
      ((SunmiServiceProxy) sunmi).remote.transact(27, initRequest, initReply, 0);
      initReply.readException();
    }
    finally {
      initReply.recycle();
      initRequest.recycle();
    }

    for (Object rawCommand : data) {
      Map<?, ?> command = (Map<?, ?>) rawCommand;
      String kind = (String) command.get("kind");
      
      if (kind.equals("feed") || kind.equals("end")) {
        int lines = ((Number) command.get("lines")).intValue();
        Parcel feedRequest = Parcel.obtain();
        Parcel feedReply = Parcel.obtain();
        try {
          feedRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
          feedRequest.writeInt(lines);
          feedRequest.writeStrongInterface(callback);
          ((SunmiServiceProxy) sunmi).remote.transact(10, feedRequest, feedReply, 0);
          feedReply.readException();
        }
        finally {
          feedReply.recycle();
          feedRequest.recycle();
        }
        // end adds transaction 23 after the feed.
        if (kind.equals("end")) {
          Parcel cutRequest = Parcel.obtain();
          Parcel cutReply = Parcel.obtain();
          try {
            cutRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
            cutRequest.writeStrongInterface(callback);
            ((SunmiServiceProxy) sunmi).remote.transact(23, cutRequest, cutReply, 0);
            cutReply.readException();
          }
          finally {
            cutReply.recycle();
            cutRequest.recycle();
          }
        }
      } else if (kind.equals("row")) {
        List<?> rawColumns = (List<?>) command.get("columns");
        String[] texts = new String[rawColumns.size()];
        int[] widths = new int[rawColumns.size()];
        int[] aligns = new int[rawColumns.size()];

        // Weights are summed first; a total of zero makes the division below throw
        // ArithmeticException, which fails the copy.
        int totalWeight = 0;
        for (Object rawColumn : rawColumns) {
          Map<?, ?> column = (Map<?, ?>) rawColumn;
          totalWeight += ((Number) column.get("weight")).intValue();
        }

        // split the 30 available columns by weight
        int currentWidth = 0;
        int columnIndex = 0;
        // Bold covers the whole row when any one column sets it, since a single ESC E goes before
        // the columns transaction, which follows a font size of 24.
        boolean hasBold = false;
        for (Object rawColumn : rawColumns) {
          Map<?, ?> column = (Map<?, ?>) rawColumn;
          texts[columnIndex] = (String) column.get("text");
          int weight = ((Number) column.get("weight")).intValue();
          // Integer division rounds each share down, so the widths can add up to less than 30.
          widths[columnIndex] = (weight * 30) / totalWeight;
          currentWidth += widths[columnIndex];

          aligns[columnIndex] = "center".equals(column.get("align"))
            ? 1
            : "right".equals(column.get("align")) ? 2 : 0;
          if (Boolean.TRUE.equals(column.get("bold"))) {
            hasBold = true;
          }
          columnIndex++;
        }
        // The shortfall is handed out one unit at a time, starting from the first column. Weights
        // 2, 1, 1 give 15, 7, 7 = 29; columnIndex is 3 after the loop and 3 % 3 = 0, so column 0
        // gets the missing unit, giving 16, 7, 7.
        while (currentWidth < 30) {
          widths[columnIndex % widths.length]++;
          currentWidth++;
          columnIndex++;
        }
        ((SunmiServiceProxy) sunmi).setFontSize(24.0F, callback);
        ((SunmiServiceProxy) sunmi).sendRawData(new byte[]{27, 69, (byte) (hasBold ? 1 : 0)}, callback);
        Parcel columnsRequest = Parcel.obtain();
        Parcel columnsReply = Parcel.obtain();
        try {
          columnsRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
          columnsRequest.writeStringArray(texts);
          columnsRequest.writeIntArray(widths);
          columnsRequest.writeIntArray(aligns);
          columnsRequest.writeStrongInterface(callback);
          ((SunmiServiceProxy) sunmi).remote.transact(17, columnsRequest, columnsReply, 0);
          columnsReply.readException();
        }
        finally {
          columnsReply.recycle();
          columnsRequest.recycle();
        }
      } else {
        String text = (String) command.get("text");
        // This backend numbers alignment from 0: left 0, center 1, right 2.
        int align = "center".equals(command.get("align")) ? 1 : "right".equals(command.get("align")) ? 2 : 0;
        Parcel alignRequest = Parcel.obtain();
        Parcel alignReply = Parcel.obtain();
        try {
          alignRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
          alignRequest.writeInt(align);
          alignRequest.writeStrongInterface(callback);
          ((SunmiServiceProxy) sunmi).remote.transact(12, alignRequest, alignReply, 0);
          alignReply.readException();
        }
        finally {
          alignReply.recycle();
          alignRequest.recycle();
        }
        
        // Titles use size 36 and other text 24; bold is sent as a raw ESC E byte pair before the
        // line.
        float fontSize = Boolean.TRUE.equals(command.get("title")) ? 36.0f : 24.0f;
        ((SunmiServiceProxy) sunmi).setFontSize(fontSize, callback);
        ((SunmiServiceProxy) sunmi).sendRawData(
          new byte[]{27, 69, (byte) (Boolean.TRUE.equals(command.get("bold")) ? 1 : 0)},
          callback
        );
        String line = text + "\n";
        Parcel textRequest = Parcel.obtain();
        Parcel textReply = Parcel.obtain();
        try {
          textRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
          textRequest.writeString(line);
          textRequest.writeStrongInterface(callback);
          ((SunmiServiceProxy) sunmi).remote.transact(15, textRequest, textReply, 0);
          textReply.readException();
        }
        finally {
          textReply.recycle();
          textRequest.recycle();
        }
      }
    }
    
    // The completion callback has its own latch and result, separate from the shared per-command
    // callback.
    SunmiLatchCallback completion = new SunmiLatchCallback(latchResult, latch);
    Parcel wrapRequest = Parcel.obtain();
    Parcel wrapReply = Parcel.obtain();
    try {
      wrapRequest.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
      wrapRequest.writeInt(1);
      wrapRequest.writeStrongInterface(completion);
      ((SunmiServiceProxy) sunmi).remote.transact(38, wrapRequest, wrapReply, 0);
      wrapReply.readException();
    }
    finally {
      wrapReply.recycle();
      wrapRequest.recycle();
    }
    
    // The copy counts as done only if the completion arrives within 15 seconds, reports 0, and no
    // per-command callback set hasError.
    if (!latch.await(15, TimeUnit.SECONDS) || latchResult[0] != 0 || hasError.get()) {
      throw new IOException();
    }
  }

  /**
   * Returns null when the system has no Bluetooth service or adapter; callers treat that as an
   * error.
   */
  private BluetoothAdapter bluetooth() {
    BluetoothManager manager = (BluetoothManager) getReactApplicationContext()
      .getSystemService(Context.BLUETOOTH_SERVICE);
    return manager == null ? null : manager.getAdapter();
  }

  private boolean bluetoothAllowed() {
    // Before Android 12 no runtime check is made; from 12 on, BLUETOOTH_CONNECT must be granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || getReactApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Called by MeituanPrinterManager; advancing the token makes a running print job stop before its
   * next copy.
   */
  private void bumpGeneration() {
    generation++;
  }

  private boolean isCurrent(int currentGeneration) {
    // False once the job's captured token differs from the current one or the module has been torn
    // down.
    return currentGeneration == generation && !invalidated;
  }

  private void closeSocket() {
    // Clears the field before closing, so later callers find nothing to close; close errors are
    // ignored.
    BluetoothSocket current = socket;
    socket = null;
    if (current != null) {
      try {
        current.close();
      }
      catch (IOException ignored) {}
    }
  }

  private void enqueue(Promise promise, Runnable task) {
    // Checked first, so calls after teardown fail fast with cancelled; the catch covers invalidate
    // shutting the worker down after this check.
    if (invalidated) {
      promise.reject("cancelled", "打印模块已关闭");
      return;
    }
    try {
      worker.execute(task);
    }
    catch (RejectedExecutionException ignored) {
      promise.reject("cancelled", "打印模块已关闭");
    }
  }

  /**
   * Returns true while a live service binder is held. Otherwise, only on devices whose brand
   * contains sunmi, it rebinds and waits up to three seconds for the connection callback. That
   * callback is delivered on the main thread, so this must be called from the worker; called on
   * the main thread, the wait would always time out.
   */
  private boolean connectSunmi() throws InterruptedException {
    if (sunmi != null && sunmi.asBinder().isBinderAlive()) {
      return true;
    }
    if (Build.BRAND.toLowerCase(Locale.ROOT).contains("sunmi")) {
      CountDownLatch latch = new CountDownLatch(1);
      // The previous connection is unbound before a new one replaces it, so old connections do not
      // pile up.
      if (sunmiConnection != null) {
        try {
          getReactApplicationContext().unbindService(sunmiConnection);
        }
        catch (Exception ignored) {}
      }
      sunmiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          sunmi = SunmiService.Stub.asInterface(service);
          latch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // A disconnect also releases the latch, so a bind that connects and then drops returns
          // false without waiting the full three seconds.
          sunmi = null;
          latch.countDown();
        }
      };
      Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService")
        .setPackage("woyou.aidlservice.jiuiv5");
      // When bindService returns false, no wait happens and the method falls through to false; a
      // timed-out wait leaves sunmi null, which also returns false.
      if (getReactApplicationContext().bindService(intent, sunmiConnection, Context.BIND_AUTO_CREATE)) {
        latch.await(3, TimeUnit.SECONDS);
        return sunmi != null;
      }
    }
    return false;
  }
}
