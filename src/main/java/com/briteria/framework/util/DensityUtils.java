/*
 * Converts between dp and pixels using the display density and rounds to the nearest int; e.g. at
 * density 3.0, 10.5 dp gives 32 px.
 */
package com.briteria.framework.util;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
