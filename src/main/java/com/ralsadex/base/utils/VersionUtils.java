/*
 * Reads the app's own package facts from PackageManager. The package info is cached only by init;
 * before init, every version call queries PackageManager again.
 */
package com.ralsadex.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.util.DisplayMetrics;

/**
 * Version, manifest meta-data and device facts of the app.
 */
public class VersionUtils {

    private static PackageInfo packageInfo;

    /**
     * Call once at startup so later version lookups reuse this PackageInfo instead of asking
     * PackageManager each time.
     */
    public static void init(Context context) {
        packageInfo = getPackageInfo(context);
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (packageInfo != null)
            return packageInfo;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so a miss is raised as an unchecked
            // error rather than returned.
            throw new IllegalStateException(e);
        }
    }

    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; toString turns non-string
            // values into text, e.g. an integer 5 gives "5".
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMetaValue(Context context, String name) {
        return getMetaData(context, name);
    }

    /**
     * The app has no setting that turns page tracking off.
     */
    public static boolean isPageTrackingDisabled(Context context) {
        return false;
    }

    public static boolean isMainThread() {
        // A thread without a Looper has a null myLooper(), so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getCurrentVersion(Context context) {
        return getVersionCode(context);
    }
}
