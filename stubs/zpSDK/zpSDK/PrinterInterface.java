/*
 * Stand-in for the interface of the zpSDK printer library (a vendor jar for the B3S printers that
 * is not served anywhere). The SDK only passes the printer around under this type.
 */
package zpSDK.zpSDK;

public interface PrinterInterface {
}
