/*
 * Receives push callbacks and passes each arriving notification or custom message to
 * VoiceDispatcher.dispatch, but only when EmployeePushModule.mayDisplay allows it. getNotification
 * builds the foreground notification itself. It checks saved preferences and non-blank text first,
 * then regroups the notification or strips its sound, and only then dispatches. The arrival,
 * unshown and custom-message callbacks dispatch directly. Opening defers to
 * EmployeePushModule.opened and may bring MainActivity forward, alias and tag results go to
 * EmployeePushModule.acknowledge, and command results only log whether a registration token
 * arrived.
 */
package com.selsarix.mrPro.push;

import notification.NotificationHelper;

import voicecore.PushPrefs;
import voicecore.VoiceDispatcher;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.DefaultPushNotificationBuilder;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.selsarix.mrPro.MainActivity;

public final class EmployeePushReceiver extends JPushMessageReceiver {
    @Override
    public Notification getNotification(
        Context context, NotificationMessage notification
    ) {
        // Returning null on this and every later rejected path means no notification is built; the
        // null check also guards the field reads below.
        if (notification == null
            || !EmployeePushModule.mayDisplay(context)) {
            return null;
        }
        final String title = notification.notificationTitle;
        final String content = notification.notificationContent;
        // Both stored flags read as false when missing, so with nothing saved the checks below
        // reject.
        final SharedPreferences preferences = PushPrefs.preferences(context);
        // Every gate must pass: VoiceDispatcher's static active flag, an active session,
        // PushPrefs.isEnabledFor with the stored default, and at least one of title or content not
        // null after PushPrefs.nonBlankOrNull; a blank title with content "Paid" still continues.
        if (!VoiceDispatcher.active
            || !preferences.getBoolean("session_active", false)
            || !PushPrefs.isEnabledFor(
                context,
                preferences.getBoolean("default_enabled", false)
            )
            || (PushPrefs.nonBlankOrNull(title) == null
                && PushPrefs.nonBlankOrNull(content) == null)) {
            return null;
        }
        try {
            // The SDK's default builder renders the notification first, and a null result ends the
            // method before any dispatch.
            Notification rendered = new DefaultPushNotificationBuilder()
                .buildNotification(context, notification);
            if (rendered == null) return null;
            // From Android O, recoverBuilder rebuilds a Notification.Builder from the rendered
            // notification so it can be tagged with the employee_foreground_voice group and passed
            // through NotificationHelper.prepare before building again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rendered = NotificationHelper.prepare(
                    Notification.Builder
                        .recoverBuilder(context, rendered)
                        .setGroup("employee_foreground_voice")
                ).build();
            } else {
                // Before O, sound is removed on the notification itself: clearing the
                // DEFAULT_SOUND bit turns DEFAULT_ALL (-1) into -2, keeping the vibrate and light
                // defaults.
                rendered.sound = null;
                rendered.defaults &= ~Notification.DEFAULT_SOUND;
            }
            // Dispatch happens only after rendering succeeded, with true as the last argument; if
            // it throws, the catch discards the rendered notification and returns null.
            VoiceDispatcher.dispatch(
                context, notification.notificationTitle,
                notification.notificationContent, notification.msgId,
                notification.notificationId, notification.notificationChannelId,
                true
            );
            Log.i("EmployeePushStatus", "foreground_notification_app_voice");
            return rendered;
        } catch (final RuntimeException | LinkageError throwable) {
            // LinkageError is caught with runtime failures, so a class or method absent at runtime
            // also ends in null; only the exception's simple name is logged.
            Log.e(
                "EmployeePushStatus",
                "foreground_notification_failed type="
                    + throwable.getClass().getSimpleName()
            );
            return null;
        }
    }

    @Override
    public boolean isNeedShowNotification(
        Context context, NotificationMessage notificationMessage, String titleOrContent
    ) {
        // Uses the same mayDisplay decision that gates the dispatching callbacks.
        return EmployeePushModule.mayDisplay(context);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        if (customMessage == null
            || !EmployeePushModule.mayDisplay(context)) return;
        // A custom message has no notification id or channel, so -1 and null are passed, with
        // false as the last argument.
        VoiceDispatcher.dispatch(
            context,
            customMessage.title,
            customMessage.message,
            customMessage.messageId,
            -1,
            null,
            false
        );
    }

    @Override
    public void onNotifyMessageArrived(
        Context context, NotificationMessage notificationMessage
    ) {
        if (notificationMessage == null
            || !EmployeePushModule.mayDisplay(context)) return;
        // The two status logs bracket the dispatch, so notification_received without
        // voice_dispatch_returned or voice_dispatch_failed marks a dispatch that never came back.
        Log.i("EmployeePushStatus", "notification_received");
        try {
            VoiceDispatcher.dispatch(
                context,
                notificationMessage.notificationTitle,
                notificationMessage.notificationContent,
                notificationMessage.msgId,
                notificationMessage.notificationId,
                notificationMessage.notificationChannelId,
                false
            );
            Log.i("EmployeePushStatus", "voice_dispatch_returned");
        } catch (final RuntimeException | LinkageError throwable) {
            Log.e(
                "EmployeePushStatus",
                "voice_dispatch_failed type="
                    + throwable.getClass().getSimpleName()
            );
        }
    }

    @Override
    public void onNotifyMessageUnShow(
        Context context, NotificationMessage notificationMessage
    ) {
        if (notificationMessage == null
            || !EmployeePushModule.mayDisplay(context)) return;
        // Same arguments as on arrival but with true as the last one, as in getNotification, and
        // without logging or exception handling.
        VoiceDispatcher.dispatch(
            context,
            notificationMessage.notificationTitle,
            notificationMessage.notificationContent,
            notificationMessage.msgId,
            notificationMessage.notificationId,
            notificationMessage.notificationChannelId,
            true
        );
    }

    @Override
    public void onNotifyMessageOpened(
        Context context, NotificationMessage notificationMessage
    ) {
        // Unlike the other notification callbacks this skips mayDisplay; EmployeePushModule.opened
        // decides from the extras and message id whether MainActivity is launched.
        if (notificationMessage == null) return;
        if (EmployeePushModule.opened(
            context,
            notificationMessage.notificationExtras,
            notificationMessage.msgId
        )) {
            try {
                // NEW_TASK is needed to start an activity from this non-activity context;
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops activities
                // above it. Launch failures are ignored.
                final Intent intent = new Intent(
                    context, MainActivity.class
                ).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                context.startActivity(intent);
            } catch (final RuntimeException ignored) {}
        }
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        // Alias and tag results share this acknowledgement path.
        EmployeePushModule.acknowledge(jPushMessage);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage commandMessage) {
        // Only command 10000 with an extras bundle is handled; any other command returns silently.
        if (commandMessage == null || commandMessage.cmd != 10000
            || commandMessage.extra == null) return;
        final String token = commandMessage.extra.getString("token");
        final String fallback = commandMessage.extra.getString("ttoken");
        // && binds tighter than ||, so this reads as token non-empty or ttoken non-empty.
        final boolean present = token != null && !token.isEmpty()
            || fallback != null && !fallback.isEmpty();
        // Only the platform (-1 when absent) and a success flag are logged, never the tokens;
        // errorCode 0 with both tokens empty still logs false.
        Log.i(
            "EmployeePushStatus",
            "vendor_registration platform="
                + commandMessage.extra.getInt("platform", -1)
                + " success=" + (commandMessage.errorCode == 0 && present)
        );
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        EmployeePushModule.acknowledge(jPushMessage);
    }
}
