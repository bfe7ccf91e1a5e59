/*
 * Treats a null collection as empty, so callers can skip null checks: isEmpty is true and sizeOf
 * is 0.
 */
package com.briteria.framework.util;

import java.util.Collection;

public class ListUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static int sizeOf(Collection<?> c) {
        return c == null ? 0 : c.size();
    }
}
