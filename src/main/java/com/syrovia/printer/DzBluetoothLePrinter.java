/*
 * Connects a BLE device as the link of one DzPrinter and passes the link's state changes on to
 * that printer. connect records the device, moves to the GATT-connecting state, then posts a
 * ConnectTask for it.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.syrovia.bluetooth.BluetoothLePrinter;
import com.syrovia.bluetooth.ConnectTask;

/**
 * BLE link of a DzPrinter: passes the link's state changes on to the printer.
 */
public final class DzBluetoothLePrinter extends BluetoothLePrinter {

    /**
     * BluetoothLePrinter.STATE_CONNECTING_GATT.
     */
    private static final int STATE_CONNECTING_GATT = 0x10100000;

    public final DzPrinter dzPrinter;

    public DzBluetoothLePrinter(Context context, DzPrinter dzPrinter) {
        super(context);
        this.dzPrinter = dzPrinter;
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        transitionTo(STATE_CONNECTING_GATT);
        post(new ConnectTask(this, device));
    }

    @Override
    public void onPrinterStateChanged(BluetoothDevice device, IDzPrinter.PrinterState state) {
        // A link replaced by a later Z call or cleared by close no longer matches blePrinter, so
        // its late state changes are dropped.
        if (dzPrinter.blePrinter == this) {
            dzPrinter.onLinkStateChanged(state);
        }
    }
}
