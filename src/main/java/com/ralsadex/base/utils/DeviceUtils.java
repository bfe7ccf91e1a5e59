/*
 * Reads the telephony device id and tests it; a missing service or permission gives null instead
 * of an exception.
 */
package com.ralsadex.base.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The device id (IMEI); null when the phone state permission is missing or there is none.
 */
public class DeviceUtils {

    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * False for an empty id or one of zeros only.
     */
    public static boolean isValidDeviceId(String id) {
        // matches needs the whole string to fit the pattern, so "000" is invalid while "3500" is
        // valid.
        return id != null && !id.matches("0*");
    }
}
