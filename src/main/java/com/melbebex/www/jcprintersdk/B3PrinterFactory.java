/*
 * Supplies this model's parts by extending LegacyPrinterProvider: the task returned by
 * Printer576.getInstance8 for printing, and a new PrinterInfoQuery and FirmwareAndLabelSetter on
 * each call. The printer type passed to the constructor is kept in the inherited type field.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class B3PrinterFactory extends LegacyPrinterProvider {
    public B3PrinterFactory(int printerType) {
        this.type = printerType;
    }

    @Override
    public PrintTask createPrintTask() {
        return Printer576.getInstance8();
    }


    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoQuery();
    }
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new FirmwareAndLabelSetter();
    }
}
