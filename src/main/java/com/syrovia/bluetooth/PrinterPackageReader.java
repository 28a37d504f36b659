/*
 * Routes parsed input from a socket reader to its printer. The reader must also be a
 * PrinterConnection. Packets reach DzPrinter.onPackageReceived only while that connection is
 * current, and each text line calls onTextReceived with the connection.
 */
package com.syrovia.bluetooth;

import com.syrovia.data.DataPacket;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.PrinterConnection;

public final class PrinterPackageReader extends PackageReader {

    public SocketPrinterReader printer;

    public PrinterPackageReader(SocketPrinterReader printerReader) {
        super();
        printer = printerReader;
    }

    @Override
    public final void onPackage(DataPacket data) {
        PrinterConnection connection = (PrinterConnection) printer;
        DzPrinter dzPrinter = connection.printer;
        if (dzPrinter.isCurrentConnection(connection)) {
            dzPrinter.onPackageReceived(data);
        }
    }

    @Override
    public final void onLine(String data) {
        PrinterConnection connection = (PrinterConnection) printer;
        connection.printer.onTextReceived(connection);
    }

}
