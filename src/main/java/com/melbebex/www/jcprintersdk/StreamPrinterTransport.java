/*
 * Opens a classic Bluetooth RFCOMM socket to the device at the given address using the SPP service
 * UUID, then keeps that socket and its two streams in volatile fields that callers read through
 * the getters. open and close are synchronized on the instance, so they never interleave. A failed
 * open runs close, which sets all three fields back to null. isOpen and isAvailable take no lock
 * and judge the link only from the socket's connected state.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth serial (SPP) link to a printer, opened by MAC address.
 */
public class StreamPrinterTransport implements PrinterTransport {

    /**
     * The serial port profile service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final String address;
    /**
     * Null before a successful open and again after close; the two streams are taken from it in
     * open and cleared with it.
     */
    public volatile BluetoothSocket socket;
    public volatile InputStream inputStream;
    public volatile OutputStream outputStream;

    public StreamPrinterTransport(String address) {
        this.address = address;
    }

    @Override
    public synchronized boolean open() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false without logging when the device has no Bluetooth adapter or no address was
        // given.
        if (adapter == null || address == null) {
            return false;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // A running discovery slows the connection down, so it is stopped first.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is up or throws IOException, so open can take a while and
            // should not run on the main thread.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            PrintLog.logError("StreamPrinterTransport", "open", "connect failed: " + e.getMessage());
            // Drops any half-made socket so that isOpen reports false and a later open starts from
            // nothing.
            close();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        BluetoothSocket current = socket;
        // The fields are nulled before the old socket is closed, so a reader calling the getters
        // sees null rather than a stream that is being shut.
        socket = null;
        inputStream = null;
        outputStream = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                PrintLog.logError("StreamPrinterTransport", "close", e.getMessage());
            }
        }
    }

    @Override
    public boolean isOpen() {
        // A local copy keeps a concurrent close from nulling the field between the null check and
        // isConnected.
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public boolean isAvailable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return isOpen() && adapter != null && adapter.isEnabled();
    }
}
