/*
 * Delegates to CompareUtils.compare and returns -1, 0 or 1.
 */
package com.ralsadex.wink.util;

public class NumberUtils {

    public static int compare(long lhs, long rhs) {
        return CompareUtils.compare(lhs, rhs);
    }
}
