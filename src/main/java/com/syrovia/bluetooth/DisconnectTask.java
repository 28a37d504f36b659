/*
 * Last step of closeGatt, run after the gatt is closed: moves the printer to idle and reports
 * Disconnected for the device that was detached.
 */
package com.syrovia.bluetooth;

import com.syrovia.printer.IDzPrinter;

public final class DisconnectTask implements Runnable {

    public DisconnectTask(CloseGattTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.printer.transitionTo(BluetoothLePrinter.STATE_IDLE);
        task.printer.onPrinterStateChanged(task.device, IDzPrinter.PrinterState.Disconnected);
    }

    public CloseGattTask task;
}
