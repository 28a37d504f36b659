package com.syrovia.printer;

import com.syrovia.bluetooth.PackageReader;

/**
 * Reader listener for printers that answer with one-byte status commands: PackageReader applies
 * them to the printer's state.
 */
public final class PrinterBytesHandler implements PackageReader.ReaderListener {

    /**
     * A handler is bound to one printer for its whole life.
     */
    public final DzPrinter printer;

    public PrinterBytesHandler(DzPrinter printer) {
        this.printer = printer;
    }
}
