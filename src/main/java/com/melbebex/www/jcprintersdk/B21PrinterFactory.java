/*
 * Supplies the parts used for this printer type: a fresh B21InfoGetter and B21InfoSetter on each
 * call, plus one print task shared across calls. The constructor stores the printer type in the
 * inherited type field.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class B21PrinterFactory extends BasePrintCache {
    public B21PrinterFactory(int printerType) {
        this.type = printerType;
    }

    @Override
    public PrintTask createPrintTask() {
        // Returns the process-wide DataSendPrintTask singleton, so every factory instance hands
        // out the same task and its job state.
        return DataSendPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new B21InfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new B21InfoSetter();
    }
}
