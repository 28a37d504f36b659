/*
 * Supplies a print task picked by the numeric type given at construction, plus a new info getter
 * and setter on each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactoryImpl extends LegacyPrinterProvider {

    public int type;
    //1-Width72mmModel打印任务
    //其他-BitmapPrintTask打印任务
    public PrinterFactoryImpl(int type) {
        this.type = type;
    }

    @Override
    public PrintTask createPrintTask() {
        // The type field is read on every call, so changing it later changes which shared
        // getInstance object is returned.
        return type == 1 ? Width72mmModel.getInstance() : BitmapPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new AbstractPrinterInfoQuery();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new B3sPrinterInfoSetter();
    }
}
