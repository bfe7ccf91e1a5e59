/*
 * Copies a file byte for byte, reporting failure as false after logging it, and makes sure a
 * directory exists.
 */
package com.briteria.framework.util;

import com.briteria.framework.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies src to dst; false when it fails.
     */
    public static boolean copy(File src, File dst) {
        // Both streams close even on failure; dst is created or truncated, and its parent must
        // already exist.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            AppLogger.logException(e);
            return false;
        }
    }

    public static boolean ensureDir(File dir) {
        // False when a plain file has that path or the directory cannot be made.
        return dir.isDirectory() || dir.mkdirs();
    }
}
