/*
 * An activity that lets modules ask for runtime permissions: the answer goes to the listener
 * handed in with the request.
 */
package permissions;

public interface PermissionRequester {
  void requestPermissions(String[] permissions, int requestCode, Listener listener);

  interface Listener {
    /** Returns true once the result was handled, so the activity drops the listener. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
