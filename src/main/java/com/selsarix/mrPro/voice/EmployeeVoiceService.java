/*
 * Foreground service that keeps voice reminders running while the feature is enabled. onCreate
 * checks the switch, builds the notification channel and an ongoing notification that opens
 * MainActivity, then goes to the foreground and records instance; any failure is logged and the
 * service stops. onStartCommand goes on only for the instance that reached the foreground,
 * restarts the heartbeat task on the main handler and asks to be sticky. onDestroy cancels the
 * heartbeat, clears instance and removes the notification.
 */
package com.selsarix.mrPro.voice;

import heartbeat.HeartbeatTask;

import notifications.NotificationHelper;

import voicecore.PushPrefs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.selsarix.mrPro.MainActivity;
import com.selsarix.mrPro.R;

public final class EmployeeVoiceService extends Service {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HeartbeatTask heartbeatTask = new HeartbeatTask(6, this);
    /**
     * Set only after going foreground succeeds; onStartCommand uses it as proof that onCreate
     * finished.
     */
    public static EmployeeVoiceService instance;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // When disabled, the service stops before any foreground notification is made.
        if (!PushPrefs.isServiceEnabled(this)) { stopSelf(); return; }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = NotificationHelper.createChannel(getString(R.string.voice_reminder_title));
                channel.setShowBadge(false);
                NotificationHelper.configureChannel(channel);
                manager.createNotificationChannel(channel);
            }
            Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The same number serves as the PendingIntent request code and the foreground
            // notification ID; Android 12 and later require an explicit mutability flag.
            PendingIntent pending = PendingIntent.getActivity(this, 539362851, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this, "work_reminder_service")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.voice_reminder_title))
                .setContentText(getString(R.string.voice_reminder_running))
                .setContentIntent(pending)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
            // Android 14 and later must name the foreground service type; older versions call
            // startForeground directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(539362851, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(539362851, notification);
            instance = this;
        } catch (RuntimeException error) {
            // instance stays null here, so a later onStartCommand also stops the service.
            android.util.Log.w("EmployeeVoiceStatus", "recovery_foreground_failed", error);
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // NOT_STICKY keeps the system from restarting a service that should not run.
        if (instance != this || !PushPrefs.isServiceEnabled(this)) { stopSelf(); return START_NOT_STICKY; }
        // Removed before posting so that only one heartbeat is ever queued, even after repeated
        // start commands.
        handler.removeCallbacks(heartbeatTask);handler.post(heartbeatTask);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(heartbeatTask);
        if (instance == this) instance = null;
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
