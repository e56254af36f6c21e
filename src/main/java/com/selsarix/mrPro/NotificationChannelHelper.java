/*
 * Gathers one-line static wrappers for notification channel, channel group and builder calls, so
 * that callers share the fixed ids "vivo_push_channel", "default" and "work_notification" instead
 * of repeating them. Each method forwards its arguments to a single platform call; one of them
 * sets autofill importance on an n_2. The channel and builder types used here exist only from
 * Android 8.0 (API 26) on.
 */
package com.selsarix.mrPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import i5.n_2;

public abstract class NotificationChannelHelper {
    public static void makeLockscreenVisible(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void disableLights(NotificationChannel ch) {
        ch.enableLights(false);
    }

    public static void applyDefaultSound(NotificationChannel ch) {
        // Uses the system default notification sound with the platform's default audio attributes.
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
    }

    /**
     * The id must match the one in createVivoPushChannel and getVivoPushChannel for notifications
     * to land on that channel.
     */
    public static Notification.Builder createVivoPushBuilder(Context ctx) {
        return new Notification.Builder(ctx, "vivo_push_channel");
    }

    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static NotificationChannel getDefaultChannel(NotificationManager nm) {
        return nm.getNotificationChannel("default");
    }

    /**
     * High importance; the channel takes effect only once it is registered with a
     * NotificationManager.
     */
    public static NotificationChannel createVivoPushChannel(String name) {
        return new NotificationChannel("vivo_push_channel", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannelGroup createWorkNotificationGroup() {
        return new NotificationChannelGroup("work_notification", "工作通知");
    }

    public static void applyGroupAlertBehavior(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }

    public static void setGreenLight(NotificationChannel ch) {
        ch.setLightColor(Color.GREEN);
    }

    public static void applySound(NotificationChannel ch, Uri sound) {
        ch.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
    }

    public static void deleteDefaultChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("default");
    }

    public static void setAutofillImportant(n_2 view) {
        view.setImportantForAutofill(n_2.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Takes the description first and the channel second, unlike the other channel helpers.
     */
    public static void setChannelDescription(String description, NotificationChannel ch) {
        ch.setDescription(description);
    }

    public static NotificationChannel getVivoPushChannel(NotificationManager nm) {
        return nm.getNotificationChannel("vivo_push_channel");
    }

    /**
     * Whatever id is given, the visible name is always group_summary, at default importance.
     */
    public static NotificationChannel createGroupSummaryChannel(String channelId) {
        return new NotificationChannel(channelId, "group_summary", NotificationManager.IMPORTANCE_DEFAULT);
    }
}
