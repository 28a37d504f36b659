/*
 * Narrows two inherited printer queries: the Bluetooth address is read only from hardware version
 * 5 upward, and network state is never queried.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterStatusQuery extends PrinterInfoGetterImpl {

    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        // 判断硬件版本号是否大于 v5.0
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 5) {
            // Older hardware gets the string "-3", the same code that the network-state query
            // always returns as an int.
            return "-3";
        }
        return super.getPrinterBluetoothAddress(os, is, callback);
    }


    @Override
    public int getPrinterNetworkState(OutputStream os, InputStream is, Callback callback) {
        // 不支持
        return -3;
    }
}
