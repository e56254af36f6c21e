/*
 * Handles the app's own idle-heartbeat broadcast and its package-replaced event by resyncing the
 * voice service and scheduling the next recovery; any other action is ignored.
 */
package com.selsarix.mrPro.voice;

import voicecore.PushPrefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class EmployeeVoiceRecoveryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (!"com.selsarix.mrPro.voice.IDLE_HEARTBEAT".equals(action)
            && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        PushPrefs.syncService(context);
        PushPrefs.scheduleRecovery(context);
    }
}
