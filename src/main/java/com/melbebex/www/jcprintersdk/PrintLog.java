package com.melbebex.www.jcprintersdk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//Logging
public class PrintLog {
    // Logging callbacks
    public static boolean verboseEnabled;     // Enables extra logging output
    /**
     * Both loggers must be set before logging is turned on. A null logger throws
     * NullPointerException, which none of the methods catch.
     */
    public static ResultCallback fileLogger;//文件日志输出
    public static ResultCallback consoleLogger;//打印输出

    /**
     * Each thread gets its own formatter, created lazily, because SimpleDateFormat is not
     * thread-safe.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormats = new ThreadLocal<>();

    public static boolean loggingEnabled = false; // Global logging switch

    /**
     * Passes the log to be written into the loggers.
     *
     * @param className The name of the class from which the call was made.
     * @param method    The name of the method where the logging call was made.
     * @param msg       The actual message to be logged.
     */
    public static void logDebug(String className, String method, String msg) {
        // Output needs both loggingEnabled and verboseEnabled to be true.
        if (!loggingEnabled) return;
        if (!verboseEnabled) return;
        try {
            // Each logger has its own try block, so one that throws IllegalArgumentException still
            // lets the other receive the line. Other exceptions propagate.
            consoleLogger.onResult("DEBUG", formatLog("DEBUG", className, method, msg));
        } catch (IllegalArgumentException ex) {
            ex.getMessage();
        }
        try {
            fileLogger.onResult("DEBUG", formatLog("DEBUG", className, method, msg));
        } catch (IllegalArgumentException ex) {
            ex.getMessage();
        }
    }

    /**
     * Passes the log to be written into the loggers.
     *
     * @param className The name of the class from which the call was made.
     * @param method    The name of the method where the logging call was made.
     * @param msg       The actual message to be logged.
     */
    public static void logError(String className, String method, String msg) {
        if (!loggingEnabled) return;
        if (!verboseEnabled) return;
        try {
            // Errors go to the file logger first, the reverse of the debug order.
            fileLogger.onResult("ERROR", formatLog("ERROR", className, method, msg));
        } catch (IllegalArgumentException ex) {
            ex.getMessage();
        }

        try {
            consoleLogger.onResult("ERROR", formatLog("ERROR", className, method, msg));
        } catch (IllegalArgumentException ex) {
            ex.getMessage();
        }
    }

    /**
     * Passes the log to be written into the loggers.
     *
     * @param className The name of the class from which the call was made.
     * @param method    The name of the method where the logging call was made.
     * @param msg       The actual message to be logged.
     */
    public static void logInfo(String className, String method, String msg) {
        if (!loggingEnabled) return;
        if (!verboseEnabled) return;
        // There is no try block here. An exception from the file logger stops the console output.
        fileLogger.onResult("INFO", formatLog("INFO", className, method, msg));
        consoleLogger.onResult("INFO", formatLog("INFO", className, method, msg));
    }

    /**
     * Used internally to generate the log strings which will be written to the log.
     *
     * @param level     The level of the logged event (Error, Info etc).
     * @param className The name of the class from which the call was made.
     * @param method    The name of the method where the logging call was made.
     * @param msg       The actual message to be logged.
     * @return A suitable string to write to the log.
     */
    public static String formatLog(String level, String className, String method, String msg) {
        // A null message still reaches the loggers, as an empty string with no header.
        if (msg == null) {
            return "";
        } else {
            msg = msg.trim();
        }
        Date now = new Date();
        SimpleDateFormat formatter;
        formatter = dateFormats.get();
        if (formatter == null) {
            dateFormats.set(formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US));
        }
        StringBuilder sb = new StringBuilder();
        // The result looks like "PrintSDK: INFO: <yyyy-MM-dd HH:mm:ss:SSS>: main: Foo#bar():
        // text".
        sb.append("PrintSDK").append(": ")
                .append(level).append(": ")
                .append(formatter.format(now)).append(": ")
                .append(Thread.currentThread().getName()).append(": ")
                .append(className).append("#")
                .append(method)
                .append("(): ")
                .append(msg);
        return sb.toString();
    }

    /**
     * Passes the log to be written into the loggers.
     *
     * @param className The name of the class from which the call was made.
     * @param method    The name of the method where the logging call was made.
     * @param ex        Exception to be logged.
     */
    public static void logException(String className, String method, Exception ex) {
        if (!verboseEnabled) return;
        // logError also checks loggingEnabled, so both switches still gate exception logging.
        logError(className, method, Log.getStackTraceString(ex));
    }
}
