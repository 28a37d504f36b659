package com.syrovia.printer;

/**
 * Printer details found while connected.
 */
public interface IDzPrinter2 {

    /**
     * A printer seen with its signal strength.
     */
    final class DiscoveriedPrinter {
        public final IDzPrinter.PrinterAddress address;
        public final IDzPrinter.AddressType addressType;
        /**
         * rssi is boxed, so it can hold null.
         */
        public final Integer rssi;

        public DiscoveriedPrinter(IDzPrinter.PrinterAddress address, IDzPrinter.AddressType addressType, Integer rssi) {
            this.address = address;
            this.addressType = addressType;
            this.rssi = rssi;
        }
    }

    /**
     * Resolution and page width (dots) the printer reported.
     */
    final class PrinterParam {
        /**
         * These are defaults until the printer reports. 384 dots at 203 dpi is about 48 mm (384 /
         * 203 × 25.4).
         */
        public short dpi = 203;
        public short pageWidth = 384;
    }
}
