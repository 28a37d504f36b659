/*
 * Wraps a connected Bluetooth socket for a DzPrinter: the socket's input stream goes to
 * SocketPrinterReader, whose thread the constructor starts, while write pushes bytes out and close
 * shuts the socket.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothSocket;

import com.syrovia.bluetooth.SocketPrinterReader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A classic Bluetooth (SPP) link of a DzPrinter; the read thread of SocketReader feeds its packet
 * reader.
 */
public final class PrinterConnection extends SocketPrinterReader {

    public final DzPrinter printer;
    public final BluetoothSocket socket;
    public final OutputStream output;

    public PrinterConnection(DzPrinter printer, BluetoothSocket socket) throws IOException {
        super(socket.getInputStream());
        this.printer = printer;
        this.socket = socket;
        this.output = socket.getOutputStream();
        // Started last, once every field here is assigned.
        thread.start();
    }

    public boolean write(byte[] data) {
        try {
            // Any IOException from write or flush yields false instead of propagating.
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
