/*
 * Picks printer helpers by the type stored in the inherited field: type 1 gives TypeOnePrintTask,
 * type 2 gives LabelPrintTask, and any other value gives DefaultPrintTask. Each call builds a new
 * LabelInfoGetter for that type or a new PrinterInfoSetterImpl2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * getter 工厂
 */
public class PrinterTypeFactory extends LegacyPrinterProvider {

    public PrinterTypeFactory(int type) {
        this.type = type;
    }

    @Override
    public PrintTask getPrintTask() {

        if (type == 1) {
            return TypeOnePrintTask.getInstance();
        } else if (type == 2) {
            return LabelPrintTask.getInstance12();
        } else {
            return DefaultPrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new LabelInfoGetter(type);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl2();
    }

}
