/*
 * Formats counts with US grouping, so the separator is always a comma whatever the device locale:
 * 1234567 gives "1,234,567".
 */
package com.briteria.common.util;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberUtils {

    /**
     * The number with thousands separators, as a view count is printed (12345 -> "12,345").
     */
    public static String format(long number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }
}
