/*
 * Turns this app's own posted notifications into spoken announcements by posting a
 * NotificationAnnouncement to the main thread for each new one. Both the live callback
 * (onNotificationPosted) and the bulk scan (scanActiveNotifications) pass each notification to
 * handleNotification. handleNotification filters by package, group-summary flag, an eligibility
 * check against the stored "enabled_at" time and the service switch. It then deduplicates twice:
 * once in the static LRU cache and once in the "handled_notifications" string set persisted in the
 * "employee_voice" preferences. The static instance is set on connect and cleared on disconnect or
 * destroy, so a scan can use the live listener or fall back to NotificationManager.
 */
package com.selsarix.mrPro.voice;

import announcements.NotificationAnnouncement;

import mainthread.HandlerTask;

import voicecore.ExpiredFilter;
import voicecore.PushPrefs;
import voicecore.TimestampFunction;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.LruCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public final class EmployeeNotificationListener extends NotificationListenerService {
    /**
     * One cap shared by the in-memory cache size and the size of the persisted handled set.
     */
    private static final int MAX_RECENT = 128;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Process-wide and lost on restart; the persisted set below covers duplicates after a restart.
     */
    public static final LruCache<String, Boolean> recentNotifications = new LruCache<>(MAX_RECENT);
    /**
     * Read and written without synchronization; it is cleared only when the object being torn down
     * is the one stored, so a newer listener is never dropped.
     */
    public static EmployeeNotificationListener instance;

    /**
     * Returns true only when the list came from the connected listener, and false when the feature
     * is off or the fallback was used, even if notifications were handled; a throw on one
     * notification does not stop the rest.
     */
    public static boolean scanActiveNotifications(final Context context) {
        if (!PushPrefs.isServiceEnabled(context))
            return false;
        StatusBarNotification[] activeNotifications = null;
        boolean usedService = false;
        try {
            final EmployeeNotificationListener listener = instance;
            if (listener != null)
                activeNotifications = listener.getActiveNotifications();
        } catch (final RuntimeException e) {
            // A throw here is treated like having no listener, which sends control to the
            // fallback.
            activeNotifications = null;
        }
        if (activeNotifications != null)
            usedService = true;
        else {
            // Fall back to the system notification manager while the listener is not connected or
            // its query failed; the live listener is kept until it disconnects.
            try {
                final NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
                // NotificationManager.getActiveNotifications reports only notifications posted by
                // this app, which matches the package filter in handleNotification.
                activeNotifications = manager == null ? null : manager.getActiveNotifications();
            } catch (final RuntimeException e) {
                activeNotifications = null;
            }
        }
        if (activeNotifications == null)
            return usedService;
        for (final StatusBarNotification notification : activeNotifications) {
            try {
                handleNotification(context, notification);
            } catch (final RuntimeException ignored) {
            }
        }
        return usedService;
    }

    /**
     * Filters the notification, picks its text, records its ID, then queues the announcement;
     * every rejection returns silently with nothing recorded.
     */
    public static void handleNotification(final Context context, final StatusBarNotification notification) {
        if (notification == null || !context.getPackageName().equals(notification.getPackageName()))
            return;
        final Notification stored = notification.getNotification();
        // Group summaries are skipped so that a bundled group is announced through its child
        // notifications only.
        if (stored == null || stored.extras == null || (stored.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            return;
        final SharedPreferences preferences = context.getSharedPreferences("employee_voice", Context.MODE_PRIVATE);
        if (!PushPrefs.isEligiblePost(System.currentTimeMillis(), notification.getPostTime(),
            preferences.getLong("enabled_at", 0)) || !PushPrefs.isServiceEnabled(context)) return;
        // Key plus post time, so an update that reuses a key with a new post time counts as new,
        // e.g. "k:1000" and "k:2000".
        final String notificationId = notification.getKey() + ":" + notification.getPostTime();
        if (recentNotifications.get(notificationId) != null) return;
        // Text is taken from the title first, then the body text, then the ticker; a null from
        // normalizeText means that source is unusable.
        String text = PushPrefs.normalizeText(String.valueOf(
            stored.extras.getCharSequence(Notification.EXTRA_TITLE, "")));
        if (text == null)
            text = PushPrefs.normalizeText(String.valueOf(
                stored.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        if (text == null) {
            final CharSequence ticker = stored.tickerText;
            text = PushPrefs.normalizeText(ticker == null ? null : ticker.toString());
        }
        if (text == null)
            return;
        // Cached before the persisted check, so even if the later add returns early, repeat calls
        // stop at the cache lookup.
        recentNotifications.put(notificationId, Boolean.TRUE);
        // Persist handled notification keys, keeping at most MAX_RECENT of them.
        final SharedPreferences scannerPreferences = context
            .getSharedPreferences("employee_voice", Context.MODE_PRIVATE);
        final Set<String> handled = new HashSet<>(
            scannerPreferences.getStringSet("handled_notifications", Collections.emptySet()));
        final long now = System.currentTimeMillis();
        handled.removeIf(new ExpiredFilter(now));
        // Returns without announcing when an earlier process already handled this ID.
        if (!handled.add(notificationId)) return;
        // Removes the entry with the smallest TimestampFunction value one at a time; with 130
        // entries, two passes leave 128.
        while (handled.size() > MAX_RECENT)
            handled.remove(Collections.min(handled, Comparator.comparingLong(new TimestampFunction())));
        // commit blocks until written; a failed write is only logged and the announcement still
        // goes ahead.
        if (!scannerPreferences.edit().putStringSet("handled_notifications", handled).commit())
            android.util.Log.w("EmployeeVoiceStatus", "notification_history_write_failed");
        // Notification channels exist only from Android O, so older versions pass null.
        final String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? stored.getChannelId() : null;
        mainHandler.post(new NotificationAnnouncement(context, text, notificationId, notification, channelId, 1));
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Set before the scan so that the scan reads from this listener, not the fallback.
        instance = this;
        // Picks up notifications posted while the listener was disconnected.
        scanActiveNotifications(this);
        PushPrefs.syncService(this);
    }

    @Override
    public void onListenerDisconnected() {
        if (instance == this)
            instance = null;
        super.onListenerDisconnected();
        PushPrefs.syncService(this);
        // Schedules a recovery so the service state is checked again after the disconnect.
        PushPrefs.scheduleRecovery(this);
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification notification) {
        try {
            // Exceptions are swallowed so that one malformed notification cannot break the
            // listener callback.
            handleNotification(this, notification);
        } catch (final RuntimeException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        // Posts HandlerTask(3) to the main thread only when the feature is disabled at destroy
        // time.
        if (!PushPrefs.isServiceEnabled(this)) mainHandler.post(new HandlerTask(3));
        super.onDestroy();
    }
}
