/*
 * Looks up the telephony service on each call; a device that returns no service gives null rather
 * than throwing.
 */
package com.ralsadex.base.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimUtils {

    /**
     * MCC+MNC of the SIM, or null without one.
     */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getSimOperator();
    }
}
