package com.alipay.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * String, file and preference helpers shared by the security module.
 */
public final class CommonUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s) {
        // trim() drops every char up to U+0020, so text made only of control characters also
        // counts as blank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Reads a whole UTF-8 file; returns null when it is missing or cannot be read.
     */
    public static String readFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the length seen here; if the file shrinks while being read,
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Malformed UTF-8 becomes U+FFFD and is not reported as an error.
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure, including a file that vanished after the check, yields null just
            // like a missing file.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores every entry of values as a string in the named private preferences.
     */
    public static void writeSharedPreferences(Context context, String prefsName,
            Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null value removes the key instead of storing null.
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes to disk on the calling thread before returning; its boolean result is not
        // looked at.
        editor.commit();
    }
}
