/*
 * Uploads the newest finished daily log from a directory and then deletes older files. rotate
 * sorts file names so that yyyyMMdd.log names order by date, skips today's file, wraps the chosen
 * file's text in a JSON object and sends it through the uploader, which must be a JsonUploader.
 * Deletion covers every file sorting before the chosen one, plus the chosen one only if the upload
 * succeeded.
 */
package com.alipay.security.mobile.module.log;

import com.alipay.common.util.CommonUtils;
import com.alipay.security.mobile.module.http.v2.JsonUploader;
import com.alipay.security.mobile.module.http.v2.Uploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class LogRotator {

    public File logDir = null;
    public Uploader uploader = null;

    public LogRotator(String dir, Uploader uploader) {
        this.logDir = new File(dir);
        this.uploader = uploader;
    }

    public static void rotate(LogRotator rotator) {
        // Locking the instance keeps two rotations of the same object from uploading or deleting
        // the same files at once.
        synchronized (rotator) {
            if (rotator.logDir == null) {
                return;
            }
            if (!rotator.logDir.exists() || !rotator.logDir.isDirectory()) {
                return;
            }
            String[] files = rotator.logDir.list();
            if (files.length == 0) {
                return;
            }
            List<String> fileList = new ArrayList<String>();
            for (String name : files) {
                fileList.add(name);
            }
            Collections.sort(fileList);
            String logFile = fileList.get(fileList.size() - 1);
            // count is how many files from the start of the sorted list get deleted; e.g. with
            // files A, B and today's file it becomes 2 after skipping today, deleting A and B on
            // success, and 1 after a failed upload, deleting only A so B is sent again next time.
            int count = fileList.size();
            Date date = Calendar.getInstance().getTime();
            String curFileName = new SimpleDateFormat("yyyyMMdd").format(date) + ".log";
            // Today's log is still being written, so upload the previous one instead
            if (logFile.equals(curFileName)) {
                if (fileList.size() < 2) {
                    return;
                }
                logFile = fileList.get(fileList.size() - 2);
                count -= 1;
            }
            String log = CommonUtils.readFile(rotator.logDir.getAbsolutePath(), logFile);
            String data = "";
            try {
                JSONObject json = new JSONObject();
                json.put("type", "id");
                json.put("error", log);
                data = json.toString();
            } catch (Exception e) {
            }
            JsonUploader uploader = (JsonUploader) rotator.uploader;
            if (!uploader.upload(data)) {
                count -= 1;
            }
            for (int i = 0; i < count; i++) {
                String name = fileList.get(i);
                File file = new File(rotator.logDir, name);
                file.delete();
            }
        }
    }
}
