/*
 * Appends comma-joined log lines, led by a fixed header, to one file in a configured directory,
 * and logThrowable turns a throwable's stack trace into such a line. The three static fields must
 * be set first, since writeLines does nothing while the file name or header is blank. Both methods
 * lock the class, so lines from concurrent callers are written one at a time.
 */
package com.alipay.security.mobile.module.log;

import com.alipay.common.util.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class FileLogger {

    public static String logDir = "";
    public static String logFileName = "";
    public static String logHeader = "";

    public static synchronized void logThrowable(Throwable t) {
        // A null throwable still adds an empty message, giving a line of only the header and ", ".
        List<String> lines = new ArrayList<String>();
        {
            String message = "";
            if (t != null) {
                Writer buffer = new StringWriter();
                PrintWriter pw = new PrintWriter(buffer);
                t.printStackTrace(pw);
                message = buffer.toString();
            }
            lines.add(message);
        }
        writeLines(lines);
    }

    public static synchronized void writeLines(List<String> lines) {
        if (CommonUtils.isBlank(logFileName)) {
            return;
        }
        if (CommonUtils.isBlank(logHeader)) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(logHeader);
        for (String line : lines) {
            buffer.append(", " + line);
        }
        buffer.append("\n");
        // Errors from creating the directory or file, or from writing, are caught and ignored, so
        // the caller never sees a failed write.
        try {
            File dirPath = new File(logDir);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            File logPath = new File(logDir, logFileName);
            if (!logPath.exists()) {
                logPath.createNewFile();
            }
            FileWriter object = null;
            // The limit counts characters of the new line; e.g. a 51,000-byte file plus a
            // 300-character line passes 51,200, so the file is truncated and holds only the new
            // line.
            long fileSize = logPath.length();
            // Append while the file stays within 50 KB, otherwise start it over
            if (fileSize + buffer.length() <= 1024 * 50) {
                object = new FileWriter(logPath, true);
            } else {
                object = new FileWriter(logPath);
            }
            object.write(buffer.toString());
            object.flush();
            object.close();
        } catch (Exception e) {
        }
    }
}
