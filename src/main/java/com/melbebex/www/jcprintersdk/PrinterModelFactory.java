/*
 * Picks collaborators by the model number given to the constructor: model 1 gets
 * ModelOnePrintTask.getInstance() and any other value gets OtherModelPrintTask.getInstance9().
 * Each call for an info getter or setter builds a new D11PrinterInfoGetter or
 * FirmwareUpdateSetter2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelFactory extends LegacyPrinterProvider {

    public int model;

    public PrinterModelFactory(int model) {
        super();
        this.model = model;
    }

    @Override
    public PrintTask createPrintTask() {
        return model == 1 ? ModelOnePrintTask.getInstance() : OtherModelPrintTask.getInstance9();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new D11PrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new FirmwareUpdateSetter2();
    }
}
