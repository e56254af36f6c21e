/*
 * Defers a string result to PhoneAuthHelper$1 with the stored callback: kind 0 passes value as a
 * failure message, and any other kind passes it as a token success.
 */
package com.selsarix.mrPro;

import s5.o_2;

public final class ResultRunnable implements Runnable {
  public final o_2 callback;
  public final String value;
  public final int kind;

  public ResultRunnable(o_2 callback, String value, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        PhoneAuthHelper$1.reportFailureMessage(this.callback, this.value);
        break;
      default:
        PhoneAuthHelper$1.reportTokenSuccess(this.callback, this.value);
        break;
    }
  }
}
