/*
 * Null checks and null-safe comparisons that work on any object type.
 */
package com.ralsadex.wink.util;

import java.util.Comparator;

public class ObjectUtils {

    /**
     * Returns its argument so a check can sit inside an assignment.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" rather than failing.
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /**
     * Returns 0 for the same object or two nulls; otherwise the comparator decides.
     */
    public static <T> int compare(T a, T b, Comparator<? super T> comparator) {
        // When only one side is null, the comparator receives that null.
        return a == b ? 0 : comparator.compare(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Same result as equals.
     */
    public static boolean isEqual(Object a, Object b) {
        return equals(a, b);
    }
}
