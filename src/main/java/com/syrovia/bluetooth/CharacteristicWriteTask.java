/*
 * Reports a characteristic write result to the owning printer through dispatchMessage with
 * MSG_CHARACTERISTIC_WRITE, and skips it when the GATT is no longer the printer's current one.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicWriteTask implements Runnable {

    public BluetoothLePrinter.GattCallback owner;
    public BluetoothGatt gatt;
    public int value;

    public CharacteristicWriteTask(BluetoothLePrinter.GattCallback owner, BluetoothGatt gatt, int v) {
        this.owner = owner;
        this.gatt = gatt;
        value = v;
    }

    @Override
    public final void run() {
        if (owner.getPrinter().isCurrentGatt(gatt)) {
            owner.getPrinter().dispatchMessage(BluetoothLePrinter.MSG_CHARACTERISTIC_WRITE, value);
        }
    }
}
