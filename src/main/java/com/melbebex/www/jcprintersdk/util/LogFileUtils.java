package com.melbebex.www.jcprintersdk.util;

import android.util.Log;

import java.util.Date;

/**
 * SDK log: every line goes to Logcat, and while the file log is switched on it is also kept for
 * ConnLogFileUtils, which writes the kept lines to the log file on flush.
 */
public class LogFileUtils {

    public static volatile boolean writeToFile = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        keep("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        keep("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        keep("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        keep("E", tag, msg);
    }

    public static void flush() {
        if (writeToFile) {
            ConnLogFileUtils.flush();
        }
    }

    public static void logSwitch(boolean isOpen) {
        writeToFile = isOpen;
        ConnLogFileUtils.logSwitch(isOpen);
    }

    private static void keep(String level, String tag, String msg) {
        if (!writeToFile) {
            return;
        }
        String line;
        synchronized (ConnLogFileUtils.myLogSdf) {
            line = ConnLogFileUtils.myLogSdf.format(new Date()) + " " + level + "/" + tag + ": " + msg;
        }
        ConnLogFileUtils.logBuffer.add(line);
        ConnLogFileUtils.charCount += line.length();
    }
}
