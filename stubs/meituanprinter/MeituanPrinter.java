/* Stand-in for the meituanM1 POS SDK's printer interface (a device service, not served). */
package meituanprinter;

public interface MeituanPrinter {
  String DESCRIPTOR = "com.meituan.pos.holygrail.sdk.printer.IPrinter";
}
