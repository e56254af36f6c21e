/*
 * Stand-in for JPush's JPushMessageReceiver (push service, not served): the receiver the app
 * subclasses. The stand-in's JPushInterface sends it the replies to alias and tag calls, which it
 * hands to onAliasOperatorResult / onTagOperatorResult; pushed messages reach the other callbacks
 * from whoever delivers them.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";

  @Override
  public void onReceive(Context context, Intent intent) {
    ArrayList<String> tags = intent.getStringArrayListExtra("tags");
    JPushMessage message = new JPushMessage(intent.getIntExtra("sequence", 0), intent.getIntExtra("errorCode", 0),
        intent.getStringExtra("alias"), tags == null ? null : new LinkedHashSet<>(tags));
    if (intent.getBooleanExtra("tagOperation", false)) onTagOperatorResult(context, message);
    else onAliasOperatorResult(context, message);
  }

  public Notification getNotification(Context context, NotificationMessage message) { return null; }
  public boolean isNeedShowNotification(Context context, NotificationMessage message, String titleOrContent) { return true; }
  public void onMessage(Context context, CustomMessage message) {}
  public void onNotifyMessageArrived(Context context, NotificationMessage message) {}
  public void onNotifyMessageUnShow(Context context, NotificationMessage message) {}
  public void onNotifyMessageOpened(Context context, NotificationMessage message) {}
  public void onAliasOperatorResult(Context context, JPushMessage message) {}
  public void onTagOperatorResult(Context context, JPushMessage message) {}
  public void onCommandResult(Context context, CmdMessage message) {}
}
