/* What a probe of the meituanM1 printer service found: whether it is there, and its SDK version. */
package printersupport;

public final class MeituanProbeResult {
  public final boolean available;
  public final String sdkVersion;

  public MeituanProbeResult(boolean available, String sdkVersion) {
    this.available = available;
    this.sdkVersion = sdkVersion;
  }
}
