/*
 * Formats and sends tagged log lines. formatLogMessage builds one line from a tag, the level, a
 * millisecond timestamp, the thread name and a Class#method() location. logInfo passes that line
 * to the file logger and then to the console logger, and it does so only when loggingEnabled and
 * infoEnabled are both true.
 */
package com.melbebex.www.jcprintersdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志模块
 */
public class PrintSdkLogger {
    private static final String tag = "PrintSDK";
    public static boolean loggingEnabled = false, infoEnabled;
    /**
     * Each thread keeps its own SimpleDateFormat, created on first use in formatLogMessage,
     * because one SimpleDateFormat instance must not be shared across threads.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<>();
    public static ResultCallback consoleLogger;
    public static ResultCallback fileLogger;

    public static String formatLogMessage(
            String level, String className, String methodName, String text) {
        // Null text yields an empty string, not a prefix with no message.
        if (text == null) return "";
        text = text.trim();
        Date now = new Date();
        SimpleDateFormat sdf = dateFormatHolder.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            dateFormatHolder.set(sdf);
        }
        // Includes thread name for clear multi-thread logs
        return tag + ": " +
                level + ": " +
                sdf.format(now) + ": " +
                Thread.currentThread().getName() + ": " +
                className + "#" + methodName + "(): " +
                text;
    }

    public static void logInfo(String className, String methodName, final String text) {
        if (!loggingEnabled) return;
        if (!infoEnabled) return;
        fileLogger.onResult("INFO", formatLogMessage("INFO", className, methodName, text));
        // The line is formatted again for the console logger, so its timestamp can differ from the
        // one sent to the file logger.
        consoleLogger.onResult("INFO", formatLogMessage("INFO", className, methodName, text));
    }

}
