/* Stand-in for JPush's CmdMessage (push service, not served): the result of an SDK command. */
package cn.jpush.android.api;

import android.os.Bundle;

public class CmdMessage {
  public int cmd;
  public int errorCode;
  public Bundle extra;
}
