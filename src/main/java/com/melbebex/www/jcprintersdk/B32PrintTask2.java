package com.melbebex.www.jcprintersdk;

/**
 * Print task of the B32 family (2049-2052) for protocol types other than 1: the B32 page flow.
 */
public class B32PrintTask2 extends B32PrintTask {

    /**
     * volatile keeps the unlocked first check in getInstance from ever seeing a partly built task.
     */
    public static volatile B32PrintTask2 ownInstance;

    public static B32PrintTask2 getInstance() {
        if (ownInstance == null) {
            synchronized (B32PrintTask2.class) {
                if (ownInstance == null) {
                    ownInstance = new B32PrintTask2();
                }
            }
        }
        return ownInstance;
    }
}
