package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;

public class PrintTaskFactory extends AbstractNiimbotPrintTask {

    public static PrintTaskFactory instance;

    /**
     * Lazy singleton that locks on AbstractNiimbotPrintTask.class and is returned as the base type.
     */
    public static AbstractNiimbotPrintTask getInstance() {
        if (instance == null) {
            synchronized (AbstractNiimbotPrintTask.class) {
                if (instance == null)
                    instance = new PrintTaskFactory();
            }
        }
        return instance;
    }
}
