/*
 * Buffers log lines in a shared static list and, when flushed with the file switch on, writes them
 * to a per-day text file under a directory that init can point at the app's external files
 * directory. Each write picks the file named by today's date plus the fixed file name, truncates
 * it instead of appending once it exceeds the size limit, then empties the buffer and resets the
 * character count. All state is static and shared by every caller.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 日志工具类
 */

public class ConnLogFileUtils {

    public static Boolean LOG_WRITE_TO_FILE = true; // 日志写入文件开关
    public static String LOG_PATH_SDCARD_DIR = "../sdcard/conn_log"; // 日志文件在sdcard中的路径
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes; because the size is checked before a batch is written, a
     * file can grow past this by one batch.
     */
    public static long LIMIT_WRITE = 1 * 1024 * 1024; // 最大存储空间(1M)
    public static final long BUFFER_SIZE = 1024; // 缓存区大小


    public static String MYLOGFILEName = "ConnLog.txt";// 本类输出的日志文件名称
    public static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);

    public static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd", Locale.US);// 日志文件格式


    /**
     * 日志缓冲
     */
    public static CopyOnWriteArrayList<String> logBuffer = new CopyOnWriteArrayList<>();


    /**
     * log写入缓冲区字符计数
     */
    public static long charCount = 0;

    /**
     * 将log写入到文件，并判断是否可以写。
     */
    public static void flush() {
        // 是否写入文件
        if (LOG_WRITE_TO_FILE) {
            writeLogToFile();
        }
    }

    public static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * 将缓存区的所有日志写入到文件
     */
    public static void writeLogToFile() {

        Date nowtime = new Date();
        // The pattern keeps only the date, so every flush on the same day lands in the same file
        // and a new day starts a new one.
        String needWriteFiel = logfile.format(nowtime);
        File folder = new File(LOG_PATH_SDCARD_DIR);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File conf_logfile =
                new File(folder.toString(), needWriteFiel + "_" + MYLOGFILEName);

        if (!conf_logfile.exists()) {
            try {
                conf_logfile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter filerWriter;
            // Over the limit, the writer opens without append, so earlier contents are discarded
            // and the file holds only this batch.
            if (getFileSize(conf_logfile) > LIMIT_WRITE) {
                filerWriter = new FileWriter(conf_logfile, false);//覆盖之前的记录
            } else {
                filerWriter = new FileWriter(conf_logfile, true);
            }
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            for (String log : logBuffer) {
                bufWriter.write(log);
                bufWriter.newLine();
            }
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even after an IOException, so a batch that failed to write is dropped rather
            // than kept for the next flush.
            logBuffer.clear();
            charCount = 0;
        }


    }

    /**
     * 返回文件的大小
     *
     * @param f 需要获取的文件
     * @return 文件的大小
     */
    public static long getFileSize(File f) {
        long size = 0;
        if (f.exists() && f.isFile()) {
            // A missing file or a directory yields 0, which keeps the writer in append mode.
            size = f.length();
        }
        return size;
    }

    /**
     * 开关控制，调用此方法是否写入log文件
     */
    public static void logSwitch(boolean logWrite) {
        LOG_WRITE_TO_FILE = logWrite;
    }

    public static void init(Context context) {
        // Replaces the relative default path, so it must run before flush for logs to land in the
        // app's own storage.
        LOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getAbsolutePath();
    }
}
