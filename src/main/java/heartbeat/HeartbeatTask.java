/*
 * The voice service's heartbeat (code 6): every five minutes it stops the service once the
 * feature is off, and otherwise renews the recovery alarm.
 */
package heartbeat;

import com.selsarix.mrPro.voice.EmployeeVoiceService;

import voicecore.PushPrefs;

public final class HeartbeatTask implements Runnable {
  private final int code;
  private final EmployeeVoiceService service;

  public HeartbeatTask(int code, EmployeeVoiceService service) {
    this.code = code;
    this.service = service;
  }

  @Override
  public void run() {
    if (code != 6) return;
    if (!PushPrefs.isServiceEnabled(service)) {
      service.stopSelf();
      return;
    }
    PushPrefs.scheduleRecovery(service);
    service.handler.postDelayed(this, 5 * 60_000);
  }
}
