/*
 * Overrides every product of PrinterTypeFactory and ignores the type passed in. The print task
 * always comes from B16NewPrintTask.getInstance4(), and each call builds a new PrinterInfo2(0) or
 * StandardInfoSetter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class DefaultPrinterFactory extends PrinterTypeFactory {

    public DefaultPrinterFactory(int type) {
        super(type);
    }

    @Override
    public PrintTask getPrintTask() {
        return B16NewPrintTask.getInstance4();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfo2(0);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new StandardInfoSetter();
    }
}
