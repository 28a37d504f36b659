/*
 * Turns a connection-state callback into MSG_CONNECTION_STATE for the printer, but only if the
 * gatt is still current when the task runs.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * 连接状态
 */
public final class ConnectionStateTask implements Runnable {

    public ConnectionStateTask(BluetoothLePrinter.GattCallback callback, BluetoothGatt gatt, int status, int newState) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        if (callback.getPrinter().isCurrentGatt(gatt)) {
            // A successful status is dispatched with the new state as arg, and any state other
            // than disconnected stops there. A failed status or a disconnect closes the gatt,
            // which leads to DisconnectTask and idle.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.getPrinter().dispatchMessage(BluetoothLePrinter.MSG_CONNECTION_STATE, newState);
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
            }

            // 连接失败或已断开，关闭当前Gatt
            callback.getPrinter().closeGatt();
        }
    }

    public BluetoothLePrinter.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
    public int newState;
}
