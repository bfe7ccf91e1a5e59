/*
 * Three-way comparison of two longs that avoids subtraction, so it cannot overflow.
 */
package com.ralsadex.wink.util;

public class CompareUtils {

    public static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
