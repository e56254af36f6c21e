/* Registers broadcast receivers that other apps, such as the Bluetooth service, may send to. */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ReceiverCompat {
  private ReceiverCompat() {}

  public static void registerExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
  }
}
