package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Series 1 and 2 get their own tasks; any other value, negatives included, falls back to
 * SizedPrintTask.
 */
public class PrinterSeriesFactory extends BasePrintCache {

    /**
     * Assigns series, a field inherited from BasePrintCache.
     */
    public PrinterSeriesFactory(int series) {
        this.series = series;
    }

    @Override
    public PrintTask createPrintTask() {
        if (series == 1) {
            return SeriesOnePrintTask.getInstance();
        }
        if (series == 2) {
            return B21C2BZXPrintTask.getInstance6();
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
