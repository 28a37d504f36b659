package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread pools for the SDK's jobs. Their threads are daemons, so an unfinished job does
 * not keep the process alive.
 */
public class ThreadUtil {

    public static ThreadPoolExecutor getSingleThreadPool(String name) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static ThreadPoolExecutor getSingleThreadPool() {
        return getSingleThreadPool("JCPrinter-" + System.nanoTime());
    }
}
