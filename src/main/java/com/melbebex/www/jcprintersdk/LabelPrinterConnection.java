package com.melbebex.www.jcprintersdk;

/**
 * Provider of printer type 2304, which reports its status like the 512 family and is served by
 * that family's tasks, info getter and setter.
 */
public class LabelPrinterConnection extends PrinterTypeFactory {

    public LabelPrinterConnection(int type) {
        // Passes the printer type to PrinterTypeFactory unchanged.
        super(type);
    }
}
