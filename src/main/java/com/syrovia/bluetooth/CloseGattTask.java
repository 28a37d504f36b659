/*
 * Closes a gatt that closeGatt has already detached, ignoring any error, then posts a
 * DisconnectTask back to the printer. That task moves the printer to idle and reports Disconnected
 * for the device captured at detach time.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * 关闭Gatt客户端
 */
public final class CloseGattTask implements Runnable {

    public CloseGattTask(BluetoothLePrinter printer, BluetoothGatt gatt, BluetoothDevice device) {
        this.printer = printer;
        this.gatt = gatt;
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            gatt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        printer.post(new DisconnectTask(this));
    }

    public final BluetoothLePrinter printer;
    public BluetoothGatt gatt;
    public final BluetoothDevice device;
}
