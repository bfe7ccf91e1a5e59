/*
 * Requests only the runtime permissions still missing and shows a denial toast; the caller handles
 * the grant result itself.
 */
package com.ralsadex.vshining.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import gotube.video.downloader.lite.R;

public class PermissionUtils {

    /**
     * Asks for the permissions not granted yet, with request code 100. False when all are granted
     * and nothing is asked.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }
        if (missing.isEmpty())
            return false;
        // The result arrives in the activity's onRequestPermissionsResult with request code 100,
        // so the caller must match that code.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 100);
        return true;
    }

    public static void onPermissionsDenied(Activity activity) {
        // Only shows a message; it neither asks again nor tracks which permission was refused.
        Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_LONG).show();
    }
}
