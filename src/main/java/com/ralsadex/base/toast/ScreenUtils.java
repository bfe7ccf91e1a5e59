/*
 * Gives the screen height as the y of the size that VersionUtils.getScreenSize returns.
 */
package com.ralsadex.base.toast;

import android.content.Context;

import com.ralsadex.base.utils.VersionUtils;

public class ScreenUtils {

    public static int getScreenHeight(Context context) {
        return VersionUtils.getScreenSize(context).y;
    }
}
