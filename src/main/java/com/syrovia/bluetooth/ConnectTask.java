/*
 * Starts a GATT connection with autoConnect off and a new GattCallback bound to the printer, then
 * posts the resulting gatt, which may be null, back to the printer as a ConnectResultTask.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public final class ConnectTask implements Runnable {

    public ConnectTask(BluetoothLePrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public final void run() {
        BluetoothGatt gatt = device.connectGatt(printer.context, false, printer.new GattCallback());
        printer.post(new ConnectResultTask(this, gatt));
    }

    public final BluetoothLePrinter printer;
    public final BluetoothDevice device;
}
