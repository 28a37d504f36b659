package com.melbebex.www.jcprintersdk;

public class PrintTaskFactory extends AbstractSizedPrintTask {

    public static PrintTaskFactory instance;

    /**
     * Lazy singleton that locks on AbstractSizedPrintTask.class and is returned as the base type.
     */
    public static AbstractSizedPrintTask getInstance() {
        if (instance == null) {
            synchronized (AbstractSizedPrintTask.class) {
                if (instance == null)
                    instance = new PrintTaskFactory();
            }
        }
        return instance;
    }
}
