package com.melbebex.www.jcprintersdk;

/**
 * Print task of the 512 family for protocol type 1: the B16 page flow.
 */
public class TypeOnePrintTask extends B16PrintTask {

    public static volatile TypeOnePrintTask ownInstance;

    /**
     * Created lazily. The second null check inside the class lock keeps two threads from each
     * creating their own task.
     */
    public static TypeOnePrintTask getInstance() {
        if (ownInstance == null) {
            synchronized (TypeOnePrintTask.class) {
                if (ownInstance == null) {
                    ownInstance = new TypeOnePrintTask();
                }
            }
        }
        return ownInstance;
    }
}
