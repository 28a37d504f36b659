package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Provider of printer type 775, the member of the 768 series that prints on demand (protocol type
 * 2): the series' on-demand task with the series' info getter and setter.
 */
public class ShortPrinterConnection extends LegacyPrinterProvider {

    /**
     * The type is stored as given and is not checked to be 775.
     */
    public ShortPrinterConnection(int type) {
        this.type = type;
    }

    @Override
    public PrintTask createPrintTask() {
        return B21C2BZXPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // A new info getter and a new info setter are made on every call, so none of their state
        // carries over between calls.
        return new GeneralPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new UnverifiedPrinterInfoSetter();
    }
}
