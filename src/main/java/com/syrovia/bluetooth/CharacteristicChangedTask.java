/*
 * Carries a received GATT notification payload to the owning printer as MSG_DATA_RECEIVED, but
 * only when the GATT it came from is still the printer's current one, so data from a replaced
 * connection is dropped.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicChangedTask implements Runnable {

    public BluetoothLePrinter.GattCallback owner;
    public BluetoothGatt gatt;
    public byte[] data;

    public CharacteristicChangedTask(BluetoothLePrinter.GattCallback owner, BluetoothGatt gatt, byte[] data) {
        this.owner = owner;
        this.gatt = gatt;
        this.data = data;
    }

    @Override
    public final void run() {
        if (owner.getPrinter().isCurrentGatt(gatt)) {
            owner.getPrinter().sendMessage(BluetoothLePrinter.MSG_DATA_RECEIVED, 0, data);
        }
    }
}
