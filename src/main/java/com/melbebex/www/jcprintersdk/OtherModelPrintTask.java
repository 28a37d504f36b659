package com.melbebex.www.jcprintersdk;

/**
 * Print task of the D11 (513) family for protocol types other than 1: the D11 page flow of PrintTask2.
 */
public class OtherModelPrintTask extends PrintTask2 {

    public static volatile OtherModelPrintTask ownInstance;

    /**
     * Lazily creates the one shared instance; the recheck under the lock stops two racing threads
     * from building two.
     */
    public static OtherModelPrintTask getInstance9() {
        if (ownInstance == null) {
            synchronized (OtherModelPrintTask.class) {
                if (ownInstance == null) {
                    ownInstance = new OtherModelPrintTask();
                }
            }
        }
        return ownInstance;
    }
}
