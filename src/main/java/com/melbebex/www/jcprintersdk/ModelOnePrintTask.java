package com.melbebex.www.jcprintersdk;

/**
 * Print task of the D11 (513) family for protocol type 1: the D11 page flow of PrintTask2.
 */
public class ModelOnePrintTask extends PrintTask2 {

    public static volatile ModelOnePrintTask ownInstance;

    public static ModelOnePrintTask getInstance() {
        if (ownInstance == null) {
            synchronized (ModelOnePrintTask.class) {
                // Double-checked locking; volatile on ownInstance is what makes the unlocked first
                // read see a complete object.
                if (ownInstance == null) {
                    ownInstance = new ModelOnePrintTask();
                }
            }
        }
        return ownInstance;
    }
}
