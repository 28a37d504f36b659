package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Supplies the print task and the info getter and setter for one printer family. Subclasses
 * override either the get methods or the create methods that the get methods fall back on.
 */
public abstract class LegacyPrinterProvider {

    /**
     * Protocol type the printer reported when connecting (0, 1 or 2); it chooses the print task.
     */
    public int type;

    /**
     * Unless overridden, this calls createPrintTask every time, so a create method that builds a
     * new object gives a different task per call.
     */
    public PrintTask getPrintTask() {
        return createPrintTask();
    }

    public PrinterInfoGetter getInfoGetter() {
        return createInfoGetter();
    }

    public PrinterInfoSetter getInfoSetter() {
        return createInfoSetter();
    }

    public PrintTask createPrintTask() {
        // null means no task; getProtocolType then reports 1, because null never matches
        // instanceof.
        return null;
    }

    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    public PrinterInfoSetter createInfoSetter() {
        return null;
    }

    /**
     * @return 2 when the print task asks for pages on demand (NeedDataCallBack), which only a
     * ProtocolV3PrinterTask does; 1 when it takes them from the commit loop
     */
    public int getProtocolType() {
        // Goes through getPrintTask again rather than reusing a task held elsewhere.
        return getPrintTask() instanceof ProtocolV3PrinterTask ? 2 : 1;
    }
}
