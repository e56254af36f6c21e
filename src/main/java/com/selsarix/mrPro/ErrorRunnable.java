/*
 * Defers an error report to PhoneAuthHelper$1 with the stored callback and exception: kind 0
 * reports a token failure, and any other kind reports a parse error.
 */
package com.selsarix.mrPro;

import s5.o_2;

public final class ErrorRunnable implements Runnable {
  public final Exception error;
  public final o_2 callback;
  public final int kind;

  public ErrorRunnable(o_2 callback, Exception error, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.error = error;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        PhoneAuthHelper$1.reportTokenFailure(this.callback, this.error);
        break;
      default:
        PhoneAuthHelper$1.reportParseError(this.callback, this.error);
        break;
    }
  }
}
