package com.melbebex.www.jcprintersdk;

/**
 * Print task of the 512 family for protocol type 0: the B16 page flow.
 */
public class DefaultPrintTask extends B16PrintTask {

    public static volatile DefaultPrintTask ownInstance;

    /**
     * Lazy singleton: the second null check under the lock stops two racing threads from building
     * two tasks.
     */
    public static DefaultPrintTask getInstance() {
        if (ownInstance == null) {
            synchronized (DefaultPrintTask.class) {
                if (ownInstance == null) {
                    ownInstance = new DefaultPrintTask();
                }
            }
        }
        return ownInstance;
    }
}
