/*
 * Static helpers for null-safe emptiness checks and human-readable byte sizes and speeds.
 */
package com.ralsadex.wink.util;

import java.util.Collection;
import java.util.Locale;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 512 gives "512B", 1536 gives "1.5KB", 5 * 1024 * 1024 gives "5.0MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            // Negative input shows as 0B.
            return Math.max(bytes, 0) + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until below 1024 or at TB: 3000000 bytes gives 2929.7 KB, then 2.9MB;
        // larger values stay in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal mark on every device.
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    /**
     * Bytes per second in the same units as formatSize; the caller appends "/S".
     */
    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond);
    }
}
