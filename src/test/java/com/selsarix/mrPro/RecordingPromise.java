package com.selsarix.mrPro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;

/** A promise that keeps how it was settled, for the tests. */
public final class RecordingPromise implements Promise {
  public Object value;
  public String code;
  public String message;
  public boolean settled;

  @Override public void resolve(Object value) { this.value = value; settled = true; }
  @Override public void reject(String code, String message) { this.code = code; this.message = message; settled = true; }
  @Override public void reject(String code, Throwable error) { reject(code, error.getMessage()); }
  @Override public void reject(String code, String message, Throwable error) { reject(code, message); }

  /** Runs the main looper until a module working on another thread has settled this promise. */
  public RecordingPromise awaitSettled() throws InterruptedException {
    for (int wait = 0; wait < 500 && !settled; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return this;
  }
}
