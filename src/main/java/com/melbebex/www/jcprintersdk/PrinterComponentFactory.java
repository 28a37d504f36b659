/*
 * Picks the print task, the status getter and the settings setter that match the type passed to
 * the constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 此工厂类通过构造函数传递声明的外壳内芯类型，得到和此类型相匹配的功能块
 */

public class PrinterComponentFactory extends PrinterTypeFactory {
    public PrinterComponentFactory(int type) {
        super(type);
    }

    @Override
    public PrintTask getPrintTask() {
        // Type 1 yields the narrow task, type 2 SmallLabelPrinter, and every other value
        // LabelPageAdapter.
        if (type == 1) {
            return NarrowPrintTask.getInstance();
        } else if (type == 2) {
            return SmallLabelPrinter.getInstance2();
        } else {
            return LabelPageAdapter.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Each call creates a new getter built with the same type.
        return new PrinterStatusQuery2(this.type);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new GeneralPrinterInfoSetter();
    }

}
