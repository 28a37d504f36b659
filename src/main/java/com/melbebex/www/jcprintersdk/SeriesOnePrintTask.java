package com.melbebex.www.jcprintersdk;

/**
 * Print task of the 768 series for protocol type 1: the sized page flow.
 */
public class SeriesOnePrintTask extends SizedPrintTask {

    public static volatile SeriesOnePrintTask ownInstance;

    /**
     * Created lazily. The second null check inside the class lock keeps two threads from each
     * creating their own task.
     */
    public static SeriesOnePrintTask getInstance() {
        if (ownInstance == null) {
            synchronized (SeriesOnePrintTask.class) {
                if (ownInstance == null) {
                    ownInstance = new SeriesOnePrintTask();
                }
            }
        }
        return ownInstance;
    }
}
