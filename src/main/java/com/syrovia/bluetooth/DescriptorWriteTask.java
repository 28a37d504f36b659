/*
 * Forwards a descriptor-write callback status to the printer as MSG_DESCRIPTOR_WRITE if its gatt
 * is still current when the task runs. STATE_ENABLING_NOTIFICATIONS uses this message to write the
 * next queued descriptor.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * 写入描述对象
 */
public final class DescriptorWriteTask implements Runnable {

    public DescriptorWriteTask(BluetoothLePrinter.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.getPrinter().isCurrentGatt(gatt)) {
            callback.getPrinter().dispatchMessage(BluetoothLePrinter.MSG_DESCRIPTOR_WRITE, status);
        }
    }

    public BluetoothLePrinter.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
}
