/*
 * Reads bytes one at a time from its owner's stream and feeds them to the owner's PackageReader
 * until the stream ends or throws IOException. It then calls onConnectionLost if that connection
 * is still the printer's current one. The owner must be both a SocketPrinterReader and a
 * PrinterConnection.
 */
package com.syrovia.bluetooth;

import com.syrovia.printer.PrinterConnection;

import java.io.IOException;

public final class SocketReadThread extends Thread {

    // 从中读取数据的SocketReader
    public SocketReader owner;

    public SocketReadThread(SocketReader socketReader) {
        super();
        owner = socketReader;
    }

    @Override
    public final void run() {
        try {
            int nb = -1;
            while (true) {
                nb = owner.stream.read();
                if (nb < 0) {
                    break;
                }
                ((SocketPrinterReader) owner).reader.feedByte((byte) nb);
            }
        } catch (IOException e) {
        }

        PrinterConnection connection = (PrinterConnection) owner;
        if (connection.printer.isCurrentConnection(connection)) {
            // 断开连接。
            connection.printer.onConnectionLost();
        }
    }
}
