/*
 * Chooses the print task from the series held in the inherited type field: 1 gives
 * SeriesOnePrintTask, 2 gives B21C2BZXPrintTask, and any other value gives SizedPrintTask, each
 * from its getInstance. Every call for an info getter or setter builds a new
 * GeneralPrinterInfoGetter or UnverifiedPrinterInfoSetter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterSeriesFactory extends BasePrintCache {

    /**
     * Assigns type, a field inherited from BasePrintCache.
     */
    public PrinterSeriesFactory(int series) {
        this.type = series;
    }

    @Override
    public PrintTask createPrintTask() {
        // Series values are compared one by one, so 0, negative numbers and unknown series all
        // fall through to SizedPrintTask.
        if (type == 1) {
            return SeriesOnePrintTask.getInstance();
        }
        if (type == 2) {
            return B21C2BZXPrintTask.getInstance();
        }
        return SizedPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new GeneralPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new UnverifiedPrinterInfoSetter();
    }
}
