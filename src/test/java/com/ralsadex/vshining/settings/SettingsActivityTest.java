/*
 * Robolectric tests of the settings screens check what lands in PreferenceStore after a click,
 * because the rest of the app reads its settings from that store. They cover the Wi-Fi-only check
 * box and the about screen, which is opened by replaying the started intent. They also cover
 * SettingPathActivity's choice between the public Downloads folder and the app folder, including
 * the route where the storage permission must first be requested.
 */
package com.ralsadex.vshining.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briteria.framework.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import gotube.video.downloader.lite.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void wifiOnlySwitchIsWhatDownloaderReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = settings.findViewById(R.id.item_check);
        // The box starts checked on empty preferences. Clicking its container, not the box itself,
        // toggles it.
        assertTrue(box.isChecked());
        settings.findViewById(R.id.checkbox_container).performClick();
        assertFalse(box.isChecked());
        // the download helper reads this key from this store
        assertFalse(PreferenceStore.getBoolean(settings, "wifi_status", true));
    }

    @Test
    public void aboutShowsVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.about_container).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Robolectric does not start the next activity itself, so the captured intent is built
        // into AboutActivity by hand.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
    }

    @Test
    public void chosenFolderIsStored() {
        // With the permission granted and storage mounted beforehand, the click stores the choice
        // at once instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingPathActivity path = Robolectric.buildActivity(SettingPathActivity.class).setup().get();
        path.findViewById(R.id.default_path).performClick();
        // A click on default_path stores mode 1 and the public Downloads path; the default of 0
        // means reading 1 proves a write happened.
        assertEquals(1, PreferenceStore.getInt(path, "mode", 0));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                PreferenceStore.getString(path, "download_path"));
        path.findViewById(R.id.app_path).performClick();
        // Choosing the app path writes mode 0 back.
        assertEquals(0, PreferenceStore.getInt(path, "mode", 0));
    }

    @Test
    public void downloadsAskedAgainAfterOneDenial() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingPathActivity path = Robolectric.buildActivity(SettingPathActivity.class).setup().get();
        // Without the permission and with a rationale flagged, the click requests the permission
        // with code 1000 and stores nothing yet.
        shadowOf(path.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        path.findViewById(R.id.default_path).performClick();
        assertEquals(1000, shadowOf(path).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaying the grant callback with that same code completes the pending choice.
        path.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, PreferenceStore.getInt(path, "mode", 0));
    }
}
