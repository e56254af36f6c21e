/*
 * An upgrade failure with the error code that JavaScript receives and a message for the user.
 */
package upgrade;

public final class UpdateException extends RuntimeException {
  public final String code;

  public UpdateException(String code, String message) {
    super(message);
    this.code = code;
  }
}
