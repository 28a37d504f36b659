/*
 * Socket reader that owns a PrinterPackageReader, created with itself as the destination for
 * parsed packets and lines.
 */
package com.syrovia.bluetooth;

import java.io.InputStream;

public abstract class SocketPrinterReader extends SocketReader {

    public PackageReader reader = new PrinterPackageReader(this);

    public SocketPrinterReader(InputStream stream) {
        super(stream);
    }
}
