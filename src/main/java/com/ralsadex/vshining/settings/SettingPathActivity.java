/*
 * Lets the user choose where downloads go: the app's own video directory (mode 0) or the public
 * Downloads folder (mode 1). The choice is saved as the "mode" and "download_path" preferences,
 * which SettingsActivity reads back, and the two check images swap to mark it. Mode 1 needs write
 * access to external storage; without it a request is sent, and the result handler applies mode 1
 * on a grant or mode 0 on a denial.
 */
package com.ralsadex.vshining.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.DirType;
import com.ralsadex.activity.ToolbarActivity;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.prefs.PreferenceStore;

import gotube.video.downloader.lite.R;

import java.io.File;

public class SettingPathActivity extends ToolbarActivity implements
		OnClickListener {

	private static final String TAG = "SettingPathActivity";
	private ImageView pathCheckImage;
	private ImageView defaultCheckImage;
	/**
	 * Public Downloads path, set in initViews for its label and again when mode 1 is saved.
	 */
	private String selectedPath;
	/**
	 * Absolute path of the app's video directory, saved as the download path in mode 0.
	 */
	private String appPath;

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_setting_path;
	}

	@Override
	protected void initContent(Bundle savedInstanceState, View rootView) {
		setTitle(R.string.settings_path);
		setupNavigation();
		initViews();
	}

	private void initViews() {
		LinearLayout pathLayout = (LinearLayout) findViewById(R.id.app_path);
		LinearLayout defaultLayout = (LinearLayout) findViewById(R.id.default_path);
		pathCheckImage = (ImageView) findViewById(R.id.path_img);
		defaultCheckImage = (ImageView) findViewById(R.id.default_img);
		TextView pathTextview = (TextView) findViewById(R.id.txt_path_des);
		TextView defaultTextview = (TextView) findViewById(R.id.txt_default_des);
		TextView txtAppPath = (TextView) findViewById(R.id.txt_app_path);
		String text = getString(R.string.settings_download_path_des, "GoTube");

		txtAppPath.setText(text);
		pathLayout.setOnClickListener(this);
		defaultLayout.setOnClickListener(this);

		final File file = StorageHelper.getDirectory(DirType.video);
		pathTextview.setText(file.getName());
		appPath = file.getAbsolutePath();

		selectedPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		defaultTextview.setText(selectedPath);

		// Restoring the saved mode also writes it back, and mode 1 can ask for permission again if
		// access has been revoked.
		int mode = PreferenceStore.getInt(this, "mode", 0);
		selectPathMode(mode);
	}

	/**
	 * Saves the mode and path, then marks the chosen row with path_item_selected and the other row
	 * with path_item_select. For mode 1 without permission, nothing is saved and the images stay
	 * as they are until the permission result arrives. Any mode other than 1 is treated as 0.
	 */
	private void selectPathMode(int mode) {
		if (mode == 1) {
			if (hasStoragePermission()) {
				selectedPath = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				savePathSetting(mode, selectedPath);
				pathCheckImage.setImageResource(R.drawable.path_item_select);
				defaultCheckImage.setImageResource(R.drawable.path_item_selected);
			}
		} else {
			savePathSetting(mode, appPath);
			pathCheckImage.setImageResource(R.drawable.path_item_selected);
			defaultCheckImage.setImageResource(R.drawable.path_item_select);
		}
	}

	private void savePathSetting(int mode, String path) {
		PreferenceStore.putInt(this, "mode", mode);
		PreferenceStore.putString(this, "download_path", path);
	}

	/**
	 * Returns false in both unsatisfied cases. Either way it asks, and the answer arrives in
	 * onRequestPermissionsResult with code 1000, which falls back to mode 0 on a denial.
	 */
	@TargetApi(23)
	private boolean hasStoragePermission(){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AppLogger.error(TAG, "shouldShowRequestPermissionRationale success!");
			}
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1000);
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.app_path:
			selectPathMode(0);
			break;
		case R.id.default_path:
			String state = Environment.getExternalStorageState();
			// Mode 1 can be chosen only while external storage is mounted; otherwise the click is
			// ignored.
			if ("mounted".equals(state)) {
				selectPathMode(1);
			}
			break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLogger.debug("baseActivity", "requestCode: %d", requestCode);
		if (requestCode == 1000) {
			// An empty result, which a cancelled request returns, changes nothing. A grant calls
			// selectPathMode(1) again, which now passes the permission check and saves.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLogger.info(TAG, "got WRITE_EXTERNAL_STORAGE permission");
					selectPathMode(1);
				} else {
					selectPathMode(0);
				}
			}
		}
	}
}
