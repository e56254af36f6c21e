/*
 * Main-thread voice task; code 3 ends what is playing and drops what is queued once the feature
 * is off.
 */
package mainthread;

import voicecore.VoiceDispatcher;
import voicecore.VoicePlayer;

public final class HandlerTask implements Runnable {
  private final int code;

  public HandlerTask(int code) {
    this.code = code;
  }

  @Override
  public void run() {
    if (code != 3) return;
    VoicePlayer.stop(false, "disabled");
    VoiceDispatcher.handler.post(VoiceDispatcher.queue::clear);
  }
}
