/*
 * Main-thread task of the scanner module; code 15 closes the open scan page and settles the
 * pending promise when the module is torn down.
 */
package runnables;

import com.selsarix.mrPro.scanner.EmployeeScannerModule;

public final class PromiseTask implements Runnable {
  private final int code;
  private final Object target;

  public PromiseTask(int code, Object target) {
    this.code = code;
    this.target = target;
  }

  @Override
  public void run() {
    if (code == 15) EmployeeScannerModule.invalidateOnMain((EmployeeScannerModule) target);
  }
}
