package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/**
 * The one Handler of the main thread.
 */
public final class MainHandler {

    private static Handler handler;

    /**
     * Synchronized so that threads racing on first use still share one Handler.
     */
    public static synchronized Handler get() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
