/*
 * A push SDK call answered with a non-zero error code, such as 6002 (timeout) or 6021/6022 (too
 * frequent).
 */
package employeepush;

public final class PushSdkException extends RuntimeException {
  public final int errorCode;

  public PushSdkException(int errorCode) {
    super("push sdk error " + errorCode);
    this.errorCode = errorCode;
  }
}
