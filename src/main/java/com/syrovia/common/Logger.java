package com.syrovia.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Named logger of the Bluetooth code; messages at or above level are written to Logcat.
 */
public final class Logger {

    /**
     * There is one Logger per name for the whole process. The map is only touched under
     * getLogger's lock.
     */
    private static final Map<String, Logger> LOGGERS = new HashMap<>();

    public final String name;
    /**
     * Lowest android.util.Log priority that is written.
     */
    public int level = Log.INFO;

    private Logger(String name) {
        this.name = name;
    }

    public static synchronized Logger getLogger(String name) {
        Logger logger = LOGGERS.get(name);
        if (logger == null) {
            logger = new Logger(name);
            LOGGERS.put(name, logger);
        }
        return logger;
    }

    public boolean isVerboseEnabled() {
        // Log priorities rise from VERBOSE to ERROR, so a lower level turns on more output.
        return level <= Log.VERBOSE;
    }

    public boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    public boolean isInfoEnabled() {
        return level <= Log.INFO;
    }

    public boolean isErrorEnabled() {
        return level <= Log.ERROR;
    }
}
