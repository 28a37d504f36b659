/*
 * Forwards the service-discovery status to the printer as MSG_SERVICES_DISCOVERED if the gatt is
 * still current. STATE_DISCOVERING_SERVICES requires GATT_SUCCESS before it chooses
 * characteristics.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * 搜索到服务
 */
public final class ServicesDiscoveredTask implements Runnable {

    public ServicesDiscoveredTask(BluetoothLePrinter.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.getPrinter().isCurrentGatt(gatt)) {
            callback.getPrinter().dispatchMessage(BluetoothLePrinter.MSG_SERVICES_DISCOVERED, status);
        }
    }

    public BluetoothLePrinter.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
}
