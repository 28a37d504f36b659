package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Chooses the print task by printerType. Type 1 uses B16PrintTask, and every other type uses
 * B16PrintTask2.
 */
public class PrinterFactory extends PrinterTypeFactory {
    public PrinterFactory(int type) {
        super(type);
    }

    @Override
    public PrintTask createPrintTask() {
        Object printTask;
        if (printerType == 1) {
            printTask = B16PrintTask.getInstance();
        } else {
            printTask = B16PrintTask2.getInstance3();
        }
        return (PrintTask) printTask;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl3(printerType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // The setter does not depend on printerType. All types share it.
        return new FirmwareUpdater();
    }
}
