/*
 * Copies one file from the app's assets into a directory in 8 KB chunks, reporting success as a
 * boolean and logging any failure through LogFileUtils.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies assets/assetDir/fileName to destDir/fileName.
     *
     * @return false when the asset is missing or the copy fails
     */
    public static boolean copyAssetFile(Context context, String assetDir, String fileName, String destDir) {
        // Try-with-resources closes both streams on every path. FileOutputStream replaces an
        // existing file, and it throws an IOException when destDir does not exist, which ends in
        // false.
        try (InputStream in = context.getAssets().open(assetDir + "/" + fileName);
             OutputStream out = new FileOutputStream(new File(destDir, fileName))) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end; only the bytes read in each pass are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            LogFileUtils.e("FileUtil", "copyAssetFile " + fileName + ": " + e.getMessage());
            return false;
        }
    }
}
