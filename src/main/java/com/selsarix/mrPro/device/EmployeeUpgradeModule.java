/*
 * Runs an in-app self-update flow for React Native JavaScript. It enqueues an APK download with
 * the system DownloadManager and reports its progress. Once the download succeeds, it copies the
 * APK into the app cache, checks the archive, and launches the system package installer through a
 * FileProvider URI. The active download id and target version are kept in SharedPreferences, and
 * requireOwnedDownload accepts only that id. Install preparation runs on a single background
 * executor and completes on the React UI queue thread, with the install gate sets and
 * installWaiters merging concurrent requests for one id. A generation counter bumped by cancel
 * voids older attempts, and a pending-install id lets onHostResume continue after the
 * unknown-sources permission is granted.
 */
package com.selsarix.mrPro.device;

import upgrade.InstallGate;
import upgrade.PrepareResult;
import upgrade.UpdateException;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import util.SecurityUtils;

public final class EmployeeUpgradeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private static final String TAG = "AppUpdate";
  private static final String PREFERENCES = "android_app_update";
  private static final String DOWNLOAD_ID = "download_id";
  private static final String TARGET_VERSION = "target_version";
  private static final String PENDING_INSTALL_ID = "pending_install_id";
  private static final String CACHE_DIRECTORY = "legacy-upgrade";
  /**
   * 200 MiB, that is 209,715,200 bytes; queryDownload cancels downloads whose reported total or
   * received bytes exceed it, and requireSuccessfulDownload refuses them.
   */
  private static final long MAX_APK_BYTES = 200L * 1024 * 1024;
  private static final String APK_MIME = "application/vnd.android.package-archive";

  private final ReactApplicationContext context;
  private final DownloadManager downloadManager;
  private final SharedPreferences preferences;
  /**
   * Incremented by each cancel. installDownloadedApkAsync captures the value before queuing work
   * and completeInstall compares it, so a capture of 3 against a current 4 means a cancel ran in
   * between and the attempt is reported as failed with "cancelled".
   */
  private final java.util.concurrent.atomic.AtomicInteger generation =
      new java.util.concurrent.atomic.AtomicInteger();
  /**
   * A single thread, so APK copies and validations run one at a time off the UI thread. After
   * invalidate shuts it down, execute throws RejectedExecutionException.
   */
  private final java.util.concurrent.ExecutorService installExecutor =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  private final InstallGate installGate = new InstallGate();
  /**
   * Promises from callers that asked to install an id whose attempt is already in progress.
   * Guarded by the module monitor, since beginInstall and finishInstall are synchronized, and
   * drained by finishInstall so each waiter gets the same outcome.
   */
  private final java.util.Map<Long, java.util.List<Promise>> installWaiters = new java.util.HashMap<>();

  public EmployeeUpgradeModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
    downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // Registration is what makes onHostResume resume a pending install and onHostDestroy cancel
    // in-flight attempts.
    context.addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return "EmployeeUpgrade";
  }

  @ReactMethod
  public synchronized void startDownload(
      String url, String targetVersion, boolean resume, Promise promise) {
    try {
      // The URL must pass SecurityUtils.isHttpsUrl and the version must be one to four
      // dot-separated digit groups: "2.10.3" passes, while "2.10.3-beta" and "1.2.3.4.5" are
      // rejected.
      if (!SecurityUtils.isHttpsUrl(url)
          || targetVersion == null
          || !targetVersion.matches("[0-9]+(\\.[0-9]+){0,3}")) {
        throw new UpdateException("invalid_download_url", "更新参数无效");
      }
      long existing = preferences.getLong(DOWNLOAD_ID, -1);
      // When not resuming and the same version is already recorded with an id, the existing
      // download's snapshot is returned unless its status is "failed", so a repeated call does not
      // enqueue a duplicate; with resume true this shortcut is skipped and a new download replaces
      // the old one.
      if (!resume
          && targetVersion.equals(preferences.getString(TARGET_VERSION, ""))
          && existing >= 0) {
        Map<String, Object> current = queryDownload(existing);
        if (!"failed".equals(current.get("status"))) {
          promise.resolve(Arguments.makeNativeMap(current));
          return;
        }
      }
      // cancel voids any in-flight install and clears the pending id before the old system
      // download, its cached copy and its preference records are removed.
      cancel();
      if (existing >= 0) {
        cancelDownload(existing);
      }
      String title =
          context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
      long pendingId = startDownload(url, targetVersion, title);
      // Persisting the new id makes it the only one that requireOwnedDownload accepts from now on.
      preferences.edit()
          .putLong(DOWNLOAD_ID, pendingId)
          .putString(TARGET_VERSION, targetVersion)
          .apply();
      promise.resolve(Arguments.makeNativeMap(queryDownload(pendingId)));
    } catch (Exception exception) {
      reject(promise, exception);
    }
  }

  @ReactMethod
  public void queryDownload(double downloadId, Promise promise) {
    try {
      // requireOwnedDownload converts the JavaScript number and throws download_not_found for
      // anything but the stored active id, which reject turns into that error code.
      promise.resolve(Arguments.makeNativeMap(queryDownload(requireOwnedDownload(downloadId))));
    } catch (Exception exception) {
      reject(promise, exception);
    }
  }

  @ReactMethod
  public void openInstallPermissionSettings(double downloadId, Promise promise) {
    try {
      openInstallPermissionSettings(requireOwnedDownload(downloadId));
      promise.resolve(null);
    } catch (Exception exception) {
      reject(promise, exception);
    }
  }

  @ReactMethod
  public void installDownloadedApk(double downloadId, Promise promise) {
    try {
      installDownloadedApkAsync(requireOwnedDownload(downloadId), promise);
    } catch (Exception exception) {
      reject(promise, exception);
    }
  }

  @ReactMethod
  public synchronized void cancel() {
    generation.incrementAndGet();
    preferences.edit().remove(PENDING_INSTALL_ID).apply();
  }

  @Override
  public synchronized void onHostResume() {
    // Clearing the launched set when the app returns lets the same id be installed again;
    // otherwise beginInstall would keep answering launching_installer without relaunching the
    // installer.
    synchronized (installGate) {
      installGate.launched.clear();
    }
    long pendingId = preferences.getLong(PENDING_INSTALL_ID, -1);
    long activeId = preferences.getLong(DOWNLOAD_ID, -1);
    // Auto-install happens only when a pending id was recorded, it is still the active download
    // and permission is now granted. The pending id is removed first so later resumes do not
    // repeat it, and the null promise means only parked waiters receive the result.
    if (pendingId < 0 || pendingId != activeId || !canInstallPackages()) {
      return;
    }
    preferences.edit().remove(PENDING_INSTALL_ID).apply();
    installDownloadedApkAsync(pendingId, null);
  }

  @Override
  public void onHostPause() {}

  @Override
  public void onHostDestroy() {
    cancel();
  }

  @Override
  public void invalidate() {
    cancel();
    context.removeLifecycleEventListener(this);
    // shutdownNow discards queued preparation; later install requests hit
    // RejectedExecutionException and are reported as activity_unavailable.
    installExecutor.shutdownNow();
    super.invalidate();
  }

  private synchronized void openInstallPermissionSettings(long downloadId) {
    // Before API 26 there is no per-app unknown-sources screen, so nothing is opened and no
    // pending id is recorded.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    // Recorded before leaving the app so onHostResume can continue the install once the user
    // returns with permission granted.
    preferences.edit().putLong(PENDING_INSTALL_ID, downloadId).apply();
    Intent intent =
        new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
    try {
      requireActivity().startActivity(intent);
    } catch (Exception exception) {
      // Falls back to the general security settings if the per-app screen cannot be opened. If
      // requireActivity throws here, the exception reaches the JavaScript caller through reject.
      requireActivity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
  }

  private synchronized void installDownloadedApkAsync(
      long downloadId, Promise promise) {
    if (!beginInstall(downloadId, promise)) {
      return;
    }
    // Captured before scheduling so completeInstall can tell whether a cancel happened while the
    // copy and validation ran.
    int current = generation.get();
    try {
      installExecutor.execute(() -> {
        try {
          PrepareResult result = prepareInstall(downloadId);
          // Completion is posted to the UI queue thread because it starts an activity and resolves
          // promises; preparation stays on the executor because it copies and parses the file.
          context.runOnUiQueueThread(() -> completeInstall(downloadId, result, promise, current));
        } catch (UpdateException exception) {
          deliverInstallError(downloadId, exception, promise);
        } catch (Exception exception) {
          deliverInstallError(
              downloadId,
              new UpdateException("native_update_error", exception.getMessage()),
              promise);
        }
      });
    } catch (java.util.concurrent.RejectedExecutionException exception) {
      // Only reached after the executor was shut down by invalidate.
      deliverInstallError(
          downloadId, new UpdateException("activity_unavailable", "更新页面已关闭"), promise);
    }
  }

  /**
   * Returns true only for the first request of an id that is neither launched nor in progress. An
   * already launched id resolves at once with launching_installer, and an in-progress id parks the
   * promise in installWaiters. In both cases no new attempt starts.
   */
  private synchronized boolean beginInstall(long downloadId, Promise promise) {
    synchronized (installGate) {
      if (installGate.launched.contains(downloadId)) {
        if (promise != null) {
          context.runOnUiQueueThread(
              () -> promise.resolve(
                  Arguments.makeNativeMap(installResult("launching_installer", null))));
        }
        return false;
      }
    }
    synchronized (installGate) {
      if (!installGate.inProgress.add(downloadId)) {
        if (promise != null) {
          installWaiters.computeIfAbsent(downloadId, key -> new java.util.ArrayList<>())
              .add(promise);
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Copy failures throw and become rejections. A failed validation is returned as an error result
   * and also removes the download, its cached copy and its preference records, so a bad package is
   * not retried.
   */
  private PrepareResult prepareInstall(long downloadId) {
    File file = copyDownloadedApk(downloadId);
    String error = validateApk(file.getAbsolutePath());
    if (error != null) {
      cancelDownload(downloadId);
      return new PrepareResult(null, error);
    }
    return new PrepareResult(file, null);
  }

  private synchronized void completeInstall(
      long downloadId, PrepareResult result, Promise promise, int current) {
    // A cancel after the install was started voids this attempt.
    if (current != generation.get()) {
      deliverInstallResult(downloadId, installResult("failed", "cancelled"), promise);
      return;
    }
    // Checks run in a fixed order: cancellation, validation error, install permission, URI
    // creation, installer availability, then launch. Every path ends in deliverInstallResult so
    // the gate entry is released.
    if (result.error != null) {
      deliverInstallResult(downloadId, installResult("failed", result.error), promise);
      return;
    }
    if (!canInstallPackages()) {
      // Storing the pending id lets onHostResume retry this install once the user grants the
      // permission.
      preferences.edit().putLong(PENDING_INSTALL_ID, downloadId).apply();
      deliverInstallResult(downloadId, installResult("permission_required", null), promise);
      return;
    }
    Uri uri;
    try {
      // FileProvider.getUriForFile throws unless a provider with this authority is declared and
      // its paths cover the cache file; that failure is reported as download_uri_missing.
      uri =
          FileProvider.getUriForFile(
              context, context.getPackageName() + ".attendance.files", result.file);
    } catch (Exception exception) {
      Log.e(TAG, "create install uri failed id=" + downloadId, exception);
      deliverInstallResult(downloadId, installResult("failed", "download_uri_missing"), promise);
      return;
    }
    Intent intent =
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Also carries the URI as clip data, alongside the read-grant flag, for the installer
    // activity.
    intent.setClipData(ClipData.newRawUri("update-apk", uri));
    // No activity on the device handles an APK view intent.
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      deliverInstallResult(downloadId, installResult("failed", "installer_not_found"), promise);
      return;
    }
    Map<String, Object> outcome;
    try {
      requireActivity().startActivity(intent);
      // Marked launched only after startActivity returns without throwing, so until the next
      // resume repeat requests answer launching_installer.
      synchronized (installGate) {
        installGate.launched.add(downloadId);
      }
      Log.i(TAG, "installer launched id=" + downloadId);
      outcome = installResult("launching_installer", null);
    } catch (Exception exception) {
      Log.e(TAG, "installer launch failed id=" + downloadId, exception);
      outcome = installResult("failed", "installer_launch_failed");
    }
    deliverInstallResult(downloadId, outcome, promise);
  }

  /**
   * Resolves the caller's promise and every parked waiter with the same map, after finishInstall
   * has released the in-progress entry.
   */
  private void deliverInstallResult(long downloadId, Map<String, Object> result, Promise promise) {
    Log.i(TAG, "install id=" + downloadId + " status=" + result.get("status"));
    for (Promise waiter : finishInstall(downloadId, promise)) {
      waiter.resolve(Arguments.makeNativeMap(result));
    }
  }

  /**
   * Called from the executor thread, so logging and rejection are posted to the UI queue thread,
   * matching where successful results are delivered.
   */
  private void deliverInstallError(long downloadId, UpdateException exception, Promise promise) {
    context.runOnUiQueueThread(
        () -> {
          Log.w(TAG, "install failed id=" + downloadId + " code=" + exception.code, exception);
          for (Promise waiter : finishInstall(downloadId, promise)) {
            waiter.reject(exception.code, exception.getMessage());
          }
        });
  }

  /**
   * Releases the in-progress entry so the next request for this id can start. The caller's promise
   * comes first, then any waiters; with a null promise from the resume path the list may be empty.
   */
  private synchronized java.util.List<Promise> finishInstall(long downloadId, Promise promise) {
    synchronized (installGate) {
      installGate.inProgress.remove(downloadId);
    }
    java.util.List<Promise> result = new java.util.ArrayList<>();
    if (promise != null) {
      result.add(promise);
    }
    java.util.List<Promise> waiters = installWaiters.remove(downloadId);
    if (waiters != null) {
      result.addAll(waiters);
    }
    return result;
  }

  private boolean canInstallPackages() {
    // Below API 26 the install permission is not granted per app, so it is treated as available.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || context.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * A cached copy is reused when it is non-empty and matches the expected size, or when the size
   * is unknown (expected <= 0). With an expected size of 5,000,000, a 5,000,000-byte copy is
   * reused, while a 4,000,000-byte copy is deleted and copied again.
   */
  private File copyDownloadedApk(long downloadId) {
    long expected = requireSuccessfulDownload(downloadId);
    File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new UpdateException("cache_directory_unavailable", "无法创建更新缓存目录");
    }
    File destination = cachedApkFile(downloadId);
    if (destination.isFile()
        && destination.length() > 0
        && (expected <= 0 || destination.length() == expected)) {
      return destination;
    }
    if (destination.exists() && !destination.delete()) {
      throw new UpdateException("cache_file_unavailable", "无法替换更新缓存文件");
    }
    // Free space can only be checked when DownloadManager reported a size.
    long usableBytes = directory.getUsableSpace();
    if (expected > 0 && usableBytes < expected) {
      throw new UpdateException("install_cache_insufficient_space", "安装更新还需要额外存储空间");
    }
    try (ParcelFileDescriptor descriptor = downloadManager.openDownloadedFile(downloadId);
        FileInputStream source =
            new FileInputStream(descriptor.getFileDescriptor());
        FileOutputStream target = new FileOutputStream(destination)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = source.read(buffer)) != -1) {
        target.write(buffer, 0, read);
      }
      // Forces the bytes to disk before the file is parsed and handed to the installer.
      target.getFD().sync();
    } catch (IOException | RuntimeException exception) {
      if (destination.exists()) {
        destination.delete();
      }
      if (isNoSpaceError(exception)) {
        throw new UpdateException("install_cache_insufficient_space", "安装更新还需要额外存储空间");
      }
      throw new UpdateException("download_file_unreadable", "无法读取系统下载的更新包");
    }
    // Catches a short copy: 3,000,000 bytes copied against an expected 5,000,000 is deleted and
    // reported as download_file_missing.
    if (!destination.isFile()
        || destination.length() <= 0
        || (expected > 0 && destination.length() != expected)) {
      if (destination.exists()) {
        destination.delete();
      }
      throw new UpdateException("download_file_missing", "下载的更新包为空");
    }
    return destination;
  }

  private static boolean isNoSpaceError(Throwable throwable) {
    // Walks the cause chain. It matches an ErrnoException with ENOSPC, or a message that contains
    // "enospc" or "no space left" in any letter case.
    for (Throwable current = throwable; current != null; current = current.getCause()) {
      if (current instanceof android.system.ErrnoException
          && ((android.system.ErrnoException) current).errno == android.system.OsConstants.ENOSPC) {
        return true;
      }
      String message = current.getMessage();
      if (message != null) {
        String normalized = message.toLowerCase();
        if (normalized.contains("enospc") || normalized.contains("no space left")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * One cache file per download id; id 42 maps to cache/legacy-upgrade/42.apk.
   */
  private File cachedApkFile(long downloadId) {
    return new File(new File(context.getCacheDir(), CACHE_DIRECTORY), downloadId + ".apk");
  }

  private void deleteCachedApk(long downloadId) {
    File file = cachedApkFile(downloadId);
    if (file.exists() && !file.delete()) {
      Log.w(TAG, "unable to delete cached apk id=" + downloadId);
    }
  }

  /**
   * Returns null when the archive passes, otherwise the code of the first failed check. The checks
   * run in order: file present, archive parseable, zip entries, package name, higher version code,
   * then signatures.
   */
  private String validateApk(String apkPath) {
    File file = new File(apkPath);
    if (!file.isFile() || file.length() <= 0) {
      return "download_file_missing";
    }
    PackageManager manager = context.getPackageManager();
    // From API 28 signing certificates are requested; older releases use the legacy signatures
    // field.
    int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    PackageInfo archive = manager.getPackageArchiveInfo(apkPath, signatureFlag);
    if (archive == null) {
      return "invalid_apk";
    }
    // The update must carry a React Native bundle and no Flutter runtime.
    boolean flutterRuntime = false;
    try (ZipFile zipFile = new ZipFile(file)) {
      // Passes only when assets/app.manifest and assets/index.android.bundle are both present and
      // both Flutter entries are absent; anything else gives incompatible_runtime, and an
      // unreadable zip gives invalid_apk.
      flutterRuntime =
          zipFile.getEntry("assets/app.manifest") != null
              && zipFile.getEntry("assets/index.android.bundle") != null
              && zipFile.getEntry("lib/arm64-v8a/libflutter.so") == null
              && zipFile.getEntry("assets/flutter_assets/AssetManifest.bin") == null;
    } catch (IOException exception) {
      return "invalid_apk";
    }
    if (!flutterRuntime) {
      return "incompatible_runtime";
    }
    if (!context.getPackageName().equals(archive.packageName)) {
      return "package_mismatch";
    }
    try {
      PackageInfo current = manager.getPackageInfo(context.getPackageName(), signatureFlag);
      // An equal version code counts as not increased: installed 120 and archive 120 is rejected,
      // while archive 121 passes.
      if (versionCode(archive) <= versionCode(current)) {
        return "version_code_not_increased";
      }
      if (!sameSignatures(current, archive)) {
        return "signature_mismatch";
      }
    } catch (PackageManager.NameNotFoundException exception) {
      return "installed_package_missing";
    }
    return null;
  }

  private static long versionCode(PackageInfo info) {
    // From API 28 the long version code is used, which includes the major part; earlier releases
    // only have the int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  private static boolean sameSignatures(
      PackageInfo installed, PackageInfo archive) {
    // On API 28 and later, when both sides carry signing info, the current signers are compared
    // and the archive's certificate history is also supplied. Otherwise the legacy signature
    // arrays are used, with the archive's signatures passed again as its history. "Multiple
    // signers" there means more than one entry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && installed.signingInfo != null
        && archive.signingInfo != null) {
      return SecurityUtils.signaturesMatch(
          signatureBytes(installed.signingInfo.getApkContentsSigners()),
          installed.signingInfo.hasMultipleSigners(),
          signatureBytes(archive.signingInfo.getApkContentsSigners()),
          archive.signingInfo.hasMultipleSigners(),
          signatureBytes(archive.signingInfo.getSigningCertificateHistory()));
    }
    return SecurityUtils.signaturesMatch(
        signatureBytes(installed.signatures),
        installed.signatures != null && installed.signatures.length > 1,
        signatureBytes(archive.signatures),
        archive.signatures != null && archive.signatures.length > 1,
        signatureBytes(archive.signatures));
  }

  /**
   * A null array stays null; otherwise each signature becomes its encoded bytes, in the same
   * order.
   */
  private static byte[][] signatureBytes(Signature[] signatures) {
    if (signatures == null) {
      return null;
    }
    byte[][] result = new byte[signatures.length][];
    for (int index = 0; index < signatures.length; index++) {
      result[index] = signatures[index].toByteArray();
    }
    return result;
  }

  private long requireOwnedDownload(double value) {
    // The JavaScript number must be integral, non-negative and equal to the stored active id. For
    // example, 42.5 casts to 42, which differs from 42.5, so it is rejected; with no stored id
    // (-1), every value is rejected.
    long downloadId = (long) value;
    if (value != downloadId
        || downloadId < 0
        || downloadId != preferences.getLong(DOWNLOAD_ID, -1)) {
      throw new UpdateException("download_not_found", "找不到下载任务");
    }
    return downloadId;
  }

  private long requireSuccessfulDownload(long downloadId) {
    if (downloadManager == null) {
      throw new UpdateException("download_manager_unavailable", "系统下载服务不可用");
    }
    // A missing row gives download_not_found, and a status other than successful (including a
    // missing column) gives download_not_ready. The returned size is -1 when the column is absent,
    // and copyDownloadedApk then skips its size checks.
    try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
      if (cursor == null || !cursor.moveToFirst()) {
        throw new UpdateException("download_not_found", "找不到下载任务");
      }
      if (getInt(cursor, DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED)
          != DownloadManager.STATUS_SUCCESSFUL) {
        throw new UpdateException("download_not_ready", "更新包尚未下载完成");
      }
      long expected = getLong(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, -1);
      if (expected > MAX_APK_BYTES) {
        throw new UpdateException("download_too_large", "更新包过大");
      }
      return expected;
    }
  }

  private boolean requiresLegacyStoragePermission() {
    // Through API 28, saving to the public Downloads directory requires the legacy write
    // permission.
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
  }

  private boolean hasLegacyStoragePermission() {
    return ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  private long startDownload(String url, String targetVersion, String applicationName) {
    if (downloadManager == null) {
      throw new UpdateException("download_manager_unavailable", "系统下载服务不可用");
    }
    if (!SecurityUtils.isHttpsUrl(url)) {
      throw new UpdateException("invalid_download_url", "更新地址必须使用 HTTPS");
    }
    if (requiresLegacyStoragePermission() && !hasLegacyStoragePermission()) {
      throw new UpdateException("storage_permission_required", "需要存储权限才能下载更新");
    }
    // The current time in milliseconds is appended after the version so filenames differ between
    // enqueues of the same version.
    String displayVersion = targetVersion + "-" + System.currentTimeMillis();
    // SecurityUtils.sanitizeName is given the fallbacks "app" and "update" for the two name parts.
    String filename = SecurityUtils.sanitizeName(applicationName, "app")
        + "-"
        + SecurityUtils.sanitizeName(displayVersion, "update")
        + ".apk";
    // Allowed on metered and roaming networks, keeps its notification after completion and is
    // saved to the public Downloads directory, where openDownloadedFile later reads it.
    DownloadManager.Request request =
        new DownloadManager.Request(Uri.parse(url))
            .setTitle(applicationName + " " + targetVersion)
            .setDescription("正在下载新版本")
            .setMimeType(APK_MIME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
    request.setVisibleInDownloadsUi(true);
    long enqueuedId = downloadManager.enqueue(request);
    Log.i(TAG, "download enqueued id=" + enqueuedId + " version=" + targetVersion);
    return enqueuedId;
  }

  /**
   * Unlike requireSuccessfulDownload, a missing row is reported as a failed snapshot with
   * download_not_found rather than an exception.
   */
  private Map<String, Object> queryDownload(long downloadId) {
    if (downloadManager == null) {
      throw new UpdateException("download_manager_unavailable", "系统下载服务不可用");
    }
    try (Cursor cursor =
        downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
      if (cursor == null || !cursor.moveToFirst()) {
        return snapshot(downloadId, "failed", 0, 0, "download_not_found");
      }
      int status = getInt(cursor, DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
      long downloaded = getLong(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, 0);
      long total = getLong(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, 0);
      // Oversized downloads are removed from DownloadManager and from the preferences as soon as
      // they are seen.
      if (total > MAX_APK_BYTES || downloaded > MAX_APK_BYTES) {
        cancelDownload(downloadId);
        return snapshot(downloadId, "failed", downloaded, total, "download_too_large");
      }
      String error = null;
      // Only failed downloads get an errorCode. Reasons not listed below, including a missing
      // reason column, become download_failed.
      if (status == DownloadManager.STATUS_FAILED) {
        int reason = getInt(cursor, DownloadManager.COLUMN_REASON, 0);
        switch (reason) {
          case DownloadManager.ERROR_INSUFFICIENT_SPACE:
            error = "insufficient_space";
            break;
          case DownloadManager.ERROR_DEVICE_NOT_FOUND:
            error = "device_not_found";
            break;
          case DownloadManager.ERROR_CANNOT_RESUME:
            error = "cannot_resume";
            break;
          case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
            error = "file_already_exists";
            break;
          case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
            error = "too_many_redirects";
            break;
          case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
          case DownloadManager.ERROR_HTTP_DATA_ERROR:
            error = "http_error";
            break;
          case DownloadManager.ERROR_FILE_ERROR:
            error = "file_error";
            break;
          default:
            error = "download_failed";
            break;
        }
      }
      return snapshot(downloadId, statusName(status), downloaded, total, error);
    }
  }

  /**
   * A missing column yields the fallback instead of throwing.
   */
  private static long getLong(Cursor cursor, String column, long fallback) {
    int index = cursor.getColumnIndex(column);
    return index >= 0 ? cursor.getLong(index) : fallback;
  }

  private static int getInt(Cursor cursor, String column, int fallback) {
    int index = cursor.getColumnIndex(column);
    return index >= 0 ? cursor.getInt(index) : fallback;
  }

  /**
   * Any status not listed, including STATUS_FAILED itself, is reported as "failed".
   */
  private static String statusName(int status) {
    switch (status) {
      case DownloadManager.STATUS_PENDING:
        return "enqueuing";
      case DownloadManager.STATUS_RUNNING:
        return "downloading";
      case DownloadManager.STATUS_PAUSED:
        return "paused";
      case DownloadManager.STATUS_SUCCESSFUL:
        return "downloaded";
      default:
        return "failed";
    }
  }

  /**
   * Requires a current activity that is not finishing, with the React context in the RESUMED
   * state; otherwise it throws activity_unavailable.
   */
  private Activity requireActivity() {
    Activity activity = getCurrentActivity();
    if (activity == null
        || activity.isFinishing()
        || context.getLifecycleState() != LifecycleState.RESUMED) {
      throw new UpdateException("activity_unavailable", "请返回应用后继续安装");
    }
    return activity;
  }

  /**
   * Keys match what JavaScript reads from download snapshots; errorCode is present only when an
   * error exists.
   */
  private static Map<String, Object> snapshot(
      long downloadId, String status, long downloaded, long total, String error) {
    Map<String, Object> result = new HashMap<>();
    result.put("downloadId", downloadId);
    result.put("status", status);
    result.put("bytesDownloaded", downloaded);
    result.put("totalBytes", total);
    if (error != null) {
      result.put("errorCode", error);
    }
    return result;
  }

  /**
   * Same shape as snapshot but without download fields; errorCode is omitted when null.
   */
  private static Map<String, Object> installResult(String status, String errorCode) {
    Map<String, Object> result = new HashMap<>();
    result.put("status", status);
    if (errorCode != null) {
      result.put("errorCode", errorCode);
    }
    return result;
  }

  /**
   * Exceptions other than UpdateException are rejected as native_update_error, with their own
   * message.
   */
  private static void reject(Promise promise, Exception exception) {
    promise.reject(
        exception instanceof UpdateException
            ? ((UpdateException) exception).code
            : "native_update_error",
        exception.getMessage());
  }

  /**
   * Removes the system download and the cached copy. Preference records are cleared only if they
   * still point at this id, so removing an old id leaves a newer active download untouched.
   */
  private void cancelDownload(long downloadId) {
    if (downloadManager != null) {
      downloadManager.remove(downloadId);
    }
    deleteCachedApk(downloadId);
    if (preferences.getLong(PENDING_INSTALL_ID, -1) == downloadId) {
      preferences.edit().remove(PENDING_INSTALL_ID).apply();
    }
    if (preferences.getLong(DOWNLOAD_ID, -1) == downloadId) {
      preferences.edit().remove(DOWNLOAD_ID).remove(TARGET_VERSION).apply();
    }
    Log.i(TAG, "download cancelled id=" + downloadId);
  }

}
