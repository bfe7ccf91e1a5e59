package com.ralsadex.base.utils;

import android.content.Context;

public class DeviceIdUtils {

    public static String getImei(Context context) {
        return DeviceUtils.getDeviceId(context);
    }
}
