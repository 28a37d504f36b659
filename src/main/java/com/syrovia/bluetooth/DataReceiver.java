/*
 * Receives packets read from printer notifications and passes each DataPacket to the owning
 * DzPrinter's onDataReceived.
 */
package com.syrovia.bluetooth;

import com.syrovia.data.DataPacket;
import com.syrovia.printer.DzBluetoothLePrinter;
import com.syrovia.printer.DzPrinter;

/**
 * 蓝牙数据接收
 */
public final class DataReceiver extends PackageReader {

    /**
     * 构造函数（将接收关联到一个蓝牙打印机对象）
     *
     * @param zpl 要关联的底层打印机对象
     */
    public DataReceiver(BluetoothLePrinter zpl) {
        printer = zpl;
    }

    @Override
    public final void onPackage(DataPacket msg) {
        // 数据解析
        DzBluetoothLePrinter owner = (DzBluetoothLePrinter) printer;
        DzPrinter zpl = owner.dzPrinter;
        // Packets are dropped once this printer is no longer the DzPrinter's blePrinter, so data
        // from a replaced connection never reaches the DzPrinter.
        if (owner == zpl.blePrinter) {
            // 将接收到的数据发送给父层处理
            zpl.onDataReceived(msg);
        }
    }

    @Override
    public final void onLine(String str) {
        BluetoothLePrinter current = ((DzBluetoothLePrinter) printer).dzPrinter.blePrinter;
    }

    // 实际打印机
    public BluetoothLePrinter printer;
}
