package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Chooses the print task by type. Type 1 uses B16PrintTask, and every other type uses
 * B16PrintTask2.
 */
public class PrinterFactory extends PrinterTypeFactory {
    public PrinterFactory(int type) {
        super(type);
    }

    @Override
    public PrintTask getPrintTask() {
        Object printTask;
        if (type == 1) {
            printTask = B16PrintTask.getInstance();
        } else {
            printTask = B16PrintTask2.getInstance3();
        }
        return (PrintTask) printTask;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl3(type);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // The setter does not depend on type. All types share it.
        return new FirmwareUpdater();
    }
}
