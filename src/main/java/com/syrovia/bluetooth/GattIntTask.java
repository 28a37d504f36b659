package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattIntTask implements Runnable {

    public BluetoothLePrinter.GattCallback owner;
    public BluetoothGatt gatt;
    public int value;

    public GattIntTask(BluetoothLePrinter.GattCallback owner, BluetoothGatt gatt, int v) {
        this.owner = owner;
        this.gatt = gatt;
        value = v;
    }

    @Override
    public final void run() {
        // The value is passed on only while gatt is still the printer's current one. Stale
        // callbacks are ignored.
        if (owner.printer.isCurrentGatt(gatt)) {
            owner.printer.notifyIntEvent(257, value);
        }
    }
}
