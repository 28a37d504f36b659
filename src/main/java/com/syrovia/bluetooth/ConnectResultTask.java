/*
 * Completes a ConnectTask on the printer's side. A null gatt means connectGatt failed, so the
 * printer goes idle and reports Disconnected.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

import com.syrovia.printer.IDzPrinter;

/**
 * 连接结果
 */
public final class ConnectResultTask implements Runnable {

    public ConnectResultTask(ConnectTask task, BluetoothGatt gatt) {
        this.task = task;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        if (gatt == null) {
            task.printer.transitionTo(BluetoothLePrinter.STATE_IDLE);
            task.printer.onPrinterStateChanged(task.device, IDzPrinter.PrinterState.Disconnected);
            return;
        }

        // The new device and gatt are installed and writeChunkSize is reset under the printer's
        // lock. Until this runs, isCurrentGatt rejects the new gatt's callbacks.
        synchronized (task.printer) {
            task.printer.device = task.device;
            task.printer.gatt = gatt;
            task.printer.writeChunkSize = 20;
        }
    }

    public ConnectTask task;
    public BluetoothGatt gatt;
}
