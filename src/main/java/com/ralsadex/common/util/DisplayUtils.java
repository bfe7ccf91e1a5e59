package com.ralsadex.common.util;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        return com.briteria.framework.util.DensityUtils.dpToPx(context, dp);
    }
}
