/*
 * Forwards a GATT connection state change, with its old and new state, to the owning printer
 * through notifyEvent with event code 5, but only while the GATT is still current for that
 * printer.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattStateTask implements Runnable {

    public BluetoothLePrinter.GattCallback owner;
    public BluetoothGatt gatt;
    public int oldState;
    public int newState;

    public GattStateTask(BluetoothLePrinter.GattCallback owner, BluetoothGatt gatt, int oldState, int newState) {
        this.owner = owner;
        this.gatt = gatt;
        this.oldState = oldState;
        this.newState = newState;
    }

    @Override
    public final void run() {
        if (owner.printer.isCurrentGatt(gatt)) {
            owner.printer.notifyEvent(5, oldState, newState);
        }
    }
}
