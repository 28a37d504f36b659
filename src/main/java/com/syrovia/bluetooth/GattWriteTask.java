package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattWriteTask implements Runnable {

    public BluetoothLePrinter.GattCallback owner;
    public BluetoothGatt gatt;
    public byte[] data;

    public GattWriteTask(BluetoothLePrinter.GattCallback owner, BluetoothGatt gatt, byte[] data) {
        this.owner = owner;
        this.gatt = gatt;
        this.data = data;
    }

    @Override
    public final void run() {
        // The data is delivered only for the current gatt. Callbacks from an older connection are
        // discarded.
        if (owner.printer.isCurrentGatt(gatt)) {
            owner.printer.notifyEvent(258, 0, data);
        }
    }
}
