/*
 * Picks the implementations used for a printer connection. The label source type given at
 * construction chooses between two print tasks obtained through getInstance. The info getter and
 * setter do not depend on the type and are created new on every call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 按类型提供打印任务及打印机信息读写实现
 */

public class SerialPrinterConnection extends LegacyPrinterProvider {
    public int type;

    public SerialPrinterConnection(int labelSourceType) {
        this.type = labelSourceType;
    }

    @Override
    public PrintTask getPrintTask() {
        // Type 1 selects B32PrintTask; any other value, including 0 or a negative, falls through
        // to B32PrintTask2.
        if (type == 1) {
            return B32PrintTask.getInstance();
        }
        return B32PrintTask2.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl4();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl3();
    }
}
