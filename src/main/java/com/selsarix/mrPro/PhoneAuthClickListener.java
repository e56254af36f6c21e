/*
 * Routes a click to one of four PhoneAuthHelper handlers chosen by kind: 0 switch number, 1
 * WeChat, 2 switch account, any other close. Each handler receives the helper, the callback and
 * the clicked view.
 */
package com.selsarix.mrPro;

import android.view.View;

import s5.o_2;

public final class PhoneAuthClickListener implements View.OnClickListener {
  public final PhoneAuthHelper helper;
  public final o_2 callback;
  public final int kind;

  public PhoneAuthClickListener(PhoneAuthHelper helper, o_2 callback, int kind) {
    this.kind = kind;
    this.helper = helper;
    this.callback = callback;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        PhoneAuthHelper.onSwitchNumberClick(this.helper, this.callback, view);
        break;
      case 1:
        PhoneAuthHelper.onSwitchWechatClick(this.helper, this.callback, view);
        break;
      case 2:
        PhoneAuthHelper.onSwitchAccountClick(this.helper, this.callback, view);
        break;
      // Any kind outside 0 to 2 is treated as the close button.
      default:
        PhoneAuthHelper.onCloseClick(this.helper, this.callback, view);
        break;
    }
  }
}
