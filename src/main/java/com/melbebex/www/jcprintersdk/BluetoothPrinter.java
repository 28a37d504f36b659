/*
 * Connects to a Bluetooth printer over RFCOMM and hands printing to a ZpBluetoothPrintTask built
 * around a zpBluetoothPrinter. connect writes its results into static fields of
 * zpBluetoothPrinter, so all instances share one connection. getPrinterState reports 3 only after
 * a connect has succeeded, and 1 after close or any failed step.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.IOException;

import zpSDK.zpSDK.PrinterInterface;
import zpSDK.zpSDK.zpBluetoothPrinter;

public class BluetoothPrinter extends LegacyPrinterProvider {

    public PrintTask printTask;

    public Context context;

    public zpBluetoothPrinter printer;

    /**
     * A null context is only logged; it is still stored and handed to the print task.
     */
    public BluetoothPrinter(Context context) {
        if (context == null) {
            PrintLog.logError(BluetoothPrinter.class.getSimpleName(), "constructor", "context is null!");
        }

        this.context = context;

        initPrinter();
    }

    /**
     * Returns null, as does getInfoSetter, so callers must handle a null result from either.
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        return null;
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return null;
    }

    public void close() {
        // The state switches to 1 before the socket is closed, so it reads 1 even if the close
        // fails.
        zpBluetoothPrinter.g = false;
        try {
            zpBluetoothPrinter.f.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public PrinterInterface getPrinterInterface() {
        return printer;
    }

    public int getPrinterState() {
        // 未连接返回 1，已连接返回 3
        return !zpBluetoothPrinter.g ? 1 : 3;
    }

    public final void initPrinter() {
        printer = new zpBluetoothPrinter(null);
        printTask = new ZpBluetoothPrintTask(printer, context);
    }

    /**
     * Returns false on an empty address, no adapter, no device, Bluetooth off, or a socket or
     * stream failure. A malformed address makes getRemoteDevice throw IllegalArgumentException
     * instead.
     */
    public boolean connect(@NonNull String address) {
        if ("".equals(address)) {
            zpBluetoothPrinter.g = false;
            return false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        zpBluetoothPrinter.b = adapter;
        if (adapter == null) {
            zpBluetoothPrinter.g = false;
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        zpBluetoothPrinter.c = device;
        if (device == null) {
            zpBluetoothPrinter.g = false;
            return false;
        }
        if (!adapter.isEnabled()) {
            zpBluetoothPrinter.g = false;
            return false;
        }
        zpBluetoothPrinter.b.cancelDiscovery();

        // 通过 RFCOMM 建立连接并获取读写流
        BluetoothSocket socket;
        try {
            socket = zpBluetoothPrinter.f = zpBluetoothPrinter.c.createRfcommSocketToServiceRecord(printer.a);
        } catch (IOException e) {
            e.printStackTrace();
            zpBluetoothPrinter.g = false;
            return false;
        }
        try {
            socket.connect();
        } catch (IOException e) {
            zpBluetoothPrinter.g = false;
            return false;
        }
        try {
            zpBluetoothPrinter.d = zpBluetoothPrinter.f.getOutputStream();
            zpBluetoothPrinter.e = zpBluetoothPrinter.f.getInputStream();
        } catch (IOException e) {
            // If the streams cannot be obtained, the open socket is closed before failing.
            try {
                zpBluetoothPrinter.f.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            zpBluetoothPrinter.g = false;
            return false;
        }
        try {
            // The connection is reported as up only after this 100 ms pause.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // ignore
        }
        zpBluetoothPrinter.g = true;
        return true;
    }
}
