/*
 * Supplies the PrintTaskFactory instance as the print task, and a new PrinterStatusQuery or
 * PrinterInfoSetterV1 on each getter or setter call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterProviderV1 extends BasePrintCache {
    @Override
    public PrintTask getPrintTask() {
        return PrintTaskFactory.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterStatusQuery();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterV1();
    }
}
