package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Runs a signal-strength reading later. It is dropped if gatt is no longer current, so an earlier
 * connection cannot raise events.
 */
public final class ReadRssiTask implements Runnable {

    public BluetoothLePrinter.GattCallback owner;
    public BluetoothGatt gatt;
    public int status;
    public int rssi;

    public ReadRssiTask(BluetoothLePrinter.GattCallback owner, BluetoothGatt gatt, int status, int rssi) {
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.rssi = rssi;
    }

    @Override
    public final void run() {
        // The printer may have moved to a new gatt since this task was posted. A reading from an
        // older one is dropped and sends no message.
        if (owner.getPrinter().isCurrentGatt(gatt)) {
            owner.getPrinter().sendMessage(BluetoothLePrinter.MSG_READ_RSSI, status, rssi);
        }
    }
}
