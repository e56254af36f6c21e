/*
 * Gives React Native two promise-based methods that both run on one single-thread worker. One
 * turns an https URL or an image data URL into a size-checked PNG data URL, and the other writes a
 * PNG data URL into the shared Pictures collection. Each image is decoded twice: first for its
 * bounds, to reject empty or oversized images, then in full. Worker tasks re-check the volatile
 * invalidated flag, which invalidate sets before shutting the executor down. The busy flag allows
 * one save in flight, and every failure ends as a fixed rejection code.
 */
package com.selsarix.mrPro.receipt;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/** 收款二维码本地处理。网络解码、压缩和MediaStore保存均离开RN线程。 */
public final class EmployeeReceiptImageModule
        extends ReactContextBaseJavaModule {
    /**
     * 12,000,000 Base64 characters decode to about 9,000,000 bytes; a 4096 by 4096 bitmap at 4
     * bytes per pixel needs 67,108,864 bytes.
     */
    private static final int MAX_DOWNLOAD_BYTES = 8_000_000;
    private static final int MAX_BASE64_CHARS = 12_000_000;
    private static final int MAX_DIMENSION = 4096;
    /**
     * Case-insensitive and dot-all, so line breaks inside the payload still match; any source that
     * does not match is treated as a URL.
     */
    private static final Pattern DATA_IMAGE = Pattern.compile(
            "(?is)^data:image/(png|jpe?g|webp);base64,.*");
    /**
     * One thread runs fetches and saves one at a time in submission order, so a slow download
     * delays a queued save.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * Set by savePngToAlbum before submitting and cleared when a save ends or cannot be submitted;
     * fetches ignore it.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private volatile boolean invalidated;

    public EmployeeReceiptImageModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "EmployeeReceiptImage";
    }

    @Override
    public void invalidate() {
        // The flag is set before shutdown so queued tasks see it; shutdown lets them run but
        // rejects new submissions.
        invalidated = true;
        worker.shutdown();
        super.invalidate();
    }

    @ReactMethod
    public void fetchImageBase64(String source, Promise promise) {
        if (invalidated) {
            promise.reject("cancelled", "当前页面已关闭");
            return;
        }
        try {
            // execute throws RejectedExecutionException after shutdown, which covers an invalidate
            // that lands between the flag check and submission.
            worker.execute(() -> fetchImageBase64Body(source, promise));
        } catch (final RejectedExecutionException error) {
            promise.reject("cancelled", "当前页面已关闭");
        }
    }

    @ReactMethod
    public void savePngToAlbum(String dataUrl, Promise promise) {
        if (invalidated) {
            promise.reject("cancelled", "当前页面已关闭，请重新保存");
            return;
        }
        // compareAndSet claims the single save slot atomically; a second call while one is queued
        // or running is rejected as busy, not queued.
        if (!busy.compareAndSet(false, true)) {
            promise.reject("busy", "图片正在保存");
            return;
        }
        try {
            worker.execute(() -> save(dataUrl, promise));
        } catch (final RejectedExecutionException error) {
            // The slot is released here because save, whose finally normally clears it, will never
            // run.
            busy.set(false);
            promise.reject("cancelled", "当前页面已关闭，请重新保存");
        }
    }

    private void fetchImageBase64Body(String source, Promise promise) {
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
            final byte[] raw;
            // The first comma is the one after base64, since the matched prefix has none earlier;
            // a null source goes to the URL branch, where new URL throws and the catch rejects.
            if (source != null && DATA_IMAGE.matcher(source).matches()) {
                if (source.length() > MAX_BASE64_CHARS) throw new IOException();
                final int comma = source.indexOf(',');
                raw = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
            } else {
                final URL url = new URL(source);
                // Only https without user info is accepted; http, file or embedded credentials end
                // as image_failed.
                if (!"https".equals(url.getProtocol())
                        || url.getUserInfo() != null) {
                    throw new IOException();
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                // A declared length over the cap fails early, but an unknown length is -1 and
                // passes, so the read loop enforces the cap too.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong()
                                > MAX_DOWNLOAD_BYTES) {
                    throw new IOException();
                }
                try (final InputStream input = connection.getInputStream();
                        final ByteArrayOutputStream output =
                                new ByteArrayOutputStream()) {
                    final byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // Checked before each write: with 7,995,000 bytes buffered, an 8192-byte
                        // chunk gives 8,003,192 and aborts; invalidated also stops the download.
                        if (output.size() + read > MAX_DOWNLOAD_BYTES
                                || invalidated) {
                            throw new IOException();
                        }
                        output.write(chunk, 0, read);
                    }
                    raw = output.toByteArray();
                }
            }
            final BitmapFactory.Options bounds =
                    new BitmapFactory.Options();
            // Only the header is read; unreadable data leaves outWidth and outHeight at -1, which
            // the check rejects before any pixels are allocated.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > MAX_DIMENSION
                    || bounds.outHeight > MAX_DIMENSION) {
                throw new IOException();
            }
            bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bitmap == null || invalidated) throw new IOException();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            // 2,900,000 bytes become 3,866,668 Base64 characters, 3,866,690 with the 22-character
            // prefix, under the 4,000,000 characters save accepts.
            if (output.size() > 2_900_000) throw new IOException();
            promise.resolve("data:image/png;base64," + Base64.encodeToString(
                    output.toByteArray(), Base64.NO_WRAP));
        } catch (final Exception error) {
            // Every failure, including the bare IOExceptions used as guards, maps to one
            // image_failed code.
            promise.reject("image_failed", "图片下载失败或图片格式不支持");
        } finally {
            if (connection != null) connection.disconnect();
            if (bitmap != null) bitmap.recycle();
        }
    }

    private void save(String dataUrl, Promise promise) {
        Bitmap bitmap = null;
        Uri pending = null;
        File legacyFile = null;
        try {
            // Checked again on the worker because invalidate may have run while this task was
            // queued.
            if (invalidated) {
                promise.reject("cancelled", "当前页面已关闭，请重新保存");
                return;
            }
            if (dataUrl == null || dataUrl.length() > 4_000_000) {
                throw new IOException();
            }
            // Only an exact lowercase image/png prefix is removed; any other text stays in the
            // decoded input and the signature check below decides.
            final byte[] raw = Base64.decode(
                    dataUrl.replaceFirst(
                            "^data:image/png;base64,", ""
                    ),
                    Base64.DEFAULT
            );
            // PNG file signature
            if (raw.length < 8 || (raw[0] & 0xff) != 0x89
                    || raw[1] != 0x50 || raw[2] != 0x4e
                    || raw[3] != 0x47) {
                throw new IOException();
            }
            final BitmapFactory.Options bounds =
                    new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > MAX_DIMENSION
                    || bounds.outHeight > MAX_DIMENSION) {
                throw new IOException();
            }
            bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bitmap == null) throw new IOException();
            // Below Q writing shared Pictures needs the storage permission; the early return still
            // reaches finally, freeing the bitmap and the busy slot.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && getReactApplicationContext().checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED) {
                promise.reject("permission_denied", "未获得相册保存权限");
                return;
            }
            final ContentValues values = new ContentValues();
            // One timestamp feeds the name and both dates: DATE_TAKEN takes milliseconds and
            // DATE_ADDED seconds, so 5,123 gives 5.
            final long now = System.currentTimeMillis();
            values.put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    "预收款二维码_" + now + ".png"
            );
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
            values.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());
            values.put(MediaStore.Images.Media.DATE_TAKEN, now);
            values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
            // From Q the row goes under Pictures by relative path and stays pending, hidden from
            // other apps, until the write completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/示例应用"
                );
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                // Before Q a real file is needed: createTempFile makes an empty, uniquely named
                // file whose name and path replace the timestamp name and fill DATA.
                final File directory = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES
                        ),
                        "示例应用"
                );
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException();
                }
                legacyFile = File.createTempFile(
                        "预收款二维码_", ".png", directory
                );
                values.put(
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        legacyFile.getName()
                );
                values.put(
                        MediaStore.MediaColumns.DATA,
                        legacyFile.getAbsolutePath()
                );
            }
            // The last cancellation point before insertion; deleting the empty legacy file leaves
            // nothing behind.
            if (invalidated) {
                if (legacyFile != null) legacyFile.delete();
                promise.reject("cancelled", "当前页面已关闭，请重新保存");
                return;
            }
            pending = getReactApplicationContext().getContentResolver()
                    .insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values
                    );
            if (pending == null) throw new IOException();
            // The stream is closed before the row is published or the file scanned, and compress
            // returning false counts as failure.
            try (OutputStream output = getReactApplicationContext()
                    .getContentResolver().openOutputStream(pending)) {
                if (output == null || !bitmap.compress(
                        Bitmap.CompressFormat.PNG, 100, output
                )) throw new IOException();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the image, and exactly one updated row is
                // required.
                if (getReactApplicationContext().getContentResolver()
                        .update(pending, done, null, null) != 1) {
                    throw new IOException();
                }
            } else if (legacyFile == null || legacyFile.length() <= 0L) {
                // An empty legacy file means nothing was written.
                throw new IOException();
            } else {
                // The scan callback runs on another thread; the latch and AtomicBoolean hand its
                // result back while this worker waits up to 10 seconds, failing on timeout or a
                // null uri.
                final CountDownLatch scanned = new CountDownLatch(1);
                final AtomicBoolean indexed = new AtomicBoolean(false);
                MediaScannerConnection.scanFile(
                        getReactApplicationContext(),
                        new String[]{legacyFile.getAbsolutePath()},
                        new String[]{"image/png"},
                        (path, uri) -> {
                            indexed.set(uri != null);
                            scanned.countDown();
                        }
                );
                if (!scanned.await(10, TimeUnit.SECONDS) || !indexed.get()) {
                    throw new IOException();
                }
            }
            promise.resolve(null);
        } catch (final Exception error) {
            // A failure removes the inserted row, ignoring delete errors, and any legacy file, so
            // no pending or empty entry remains.
            if (pending != null) {
                try {
                    getReactApplicationContext().getContentResolver()
                            .delete(pending, null, null);
                } catch (final Exception ignored) {}
            }
            if (legacyFile != null && legacyFile.exists()) {
                legacyFile.delete();
            }
            promise.reject("save_failed", "二维码保存失败，请检查相册权限及可用空间");
        } finally {
            // Reached after the early returns inside try as well, so the bitmap is always freed
            // and the next save is allowed.
            if (bitmap != null) bitmap.recycle();
            busy.set(false);
        }
    }
}
