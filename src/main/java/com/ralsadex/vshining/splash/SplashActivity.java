/*
 * Shows the splash layout, records the current app version, then after 2000 ms asks
 * PermissionUtils to request the listed permissions if needed. If no request is made, it opens
 * MainActivity at once. Otherwise the result comes back through onRequestPermissionsResult. Any
 * denial there ends the splash through onPermissionsDenied. A full grant opens the main screen and
 * reports the device id to analytics and crash reporting. The delayed message is the only link
 * between onCreate and navigation, and onDestroy cancels it.
 */
package com.ralsadex.vshining.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.ralsadex.analytics.Analytics;
import com.ralsadex.base.utils.DeviceUtils;
import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.activity.BaseActivity;
import com.ralsadex.vshining.main.MainActivity;
import com.ralsadex.vshining.ui.PermissionUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.briteria.framework.util.PreferenceStore;

import gotube.video.downloader.lite.R;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
    /**
     * Permissions checked once the delay ends.
     */
    private static final String[] requiredPermissions = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Created in onCreate. onDestroy dereferences it without a null check, so it relies on
     * onCreate having run.
     */
    private NavigateHandler handler;

    /**
     * Holds the activity only weakly so the pending delayed message does not keep a destroyed
     * splash alive; onDestroy removes the message, so a recreated splash navigates only once.
     */
    private static class NavigateHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        NavigateHandler(SplashActivity activity) {
            this.activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                // A false result means nothing was requested, so navigation happens now. Otherwise
                // it waits for the permission callback.
                if (!PermissionUtils.requestPermissionsIfNeeded(activity, requiredPermissions)) {
                    activity.startMainActivity();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // update current version
        PreferenceStore.put(this, "current_version", VersionUtils.getCurrentVersion(this));

        handler = new NavigateHandler(this);
        // handleMessage ignores the what value 2, so any message from this handler triggers
        // navigation.
        handler.sendMessageDelayed(handler.obtainMessage(2), 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null token removes every pending message and callback, so a destroyed splash never
        // navigates later.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // check whether all required permissions are granted
            boolean hasDenied = false;
            // Iterates by permissions.length and reads grantResults at the same index. An empty
            // array, as from an interrupted request, leaves hasDenied false and goes on to the
            // main screen.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasDenied = true;
                    // result is not used
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                }
            }
            if (hasDenied) {
                PermissionUtils.onPermissionsDenied(this);
                finish();
            } else {
                // finish inside startMainActivity does not end this method, so the id is still
                // read and reported afterwards.
                startMainActivity();
                // when all permissions are granted, get imei and report
                String imei = DeviceUtils.getDeviceId(this);
                // A null or empty id skips both reports.
                if (!TextUtils.isEmpty(imei)) {
                    Analytics.report("imei", imei);
                    CrashReport.setUserId(imei);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
