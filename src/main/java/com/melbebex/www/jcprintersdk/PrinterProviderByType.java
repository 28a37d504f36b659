/*
 * Picks printer components by the type given at construction. Type 1 gets the shared PrintCache
 * task and any other type gets the PrintTaskV3 instance. The info getter and setter are the same
 * for every type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterProviderByType extends LegacyPrinterProvider {
    public int type;

    public PrinterProviderByType(int type) {
        this.type = type;
    }

    @Override
    public PrintTask getPrintTask() {
        if (type == 1) {
            return PrintCache.getInstance();
        } else {
            return PrintTaskV3.getInstance11();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // A new getter is created on every call and nothing is cached.
        return new PrinterInfoGetterV2();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new FirmwareUpdateSetter();
    }
}
