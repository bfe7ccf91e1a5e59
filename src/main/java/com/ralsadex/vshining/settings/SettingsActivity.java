/*
 * Shows the settings list and sends each row to its action: opening the download path, about or
 * notice screen, or toggling the wifi_status preference. wifi_status defaults to true and is
 * logged through Analytics both when the row is tapped and when the checkbox itself changes.
 * onResume refreshes the path text from the saved "mode" and the checkbox from the saved
 * preference, so changes made in SettingPathActivity show on return.
 */
package com.ralsadex.vshining.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.analytics.Analytics;
import com.ralsadex.base.utils.DirType;
import com.ralsadex.base.utils.DownloadDirUtils;
import com.ralsadex.activity.ToolbarActivity;
import com.briteria.framework.prefs.PreferenceStore;

import gotube.video.downloader.lite.R;

public class SettingsActivity extends ToolbarActivity implements
		OnClickListener {

	/**
	 * Shows the current download location and is refreshed in onResume.
	 */
	private TextView pathDescView;
	private CheckBox wifiCheckBox;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.path_container:
			openActivity(SettingPathActivity.class);
			Analytics.logEvent("click_download_path", new Bundle());
			break;
		// The value is logged and saved before setChecked. setChecked then fires the
		// checked-change listener, which finds the value already saved and does nothing.
		case R.id.checkbox_container:
			// Looks up by id the same checkbox that wifiCheckBox holds; if it is null, the click
			// has no effect.
			CheckBox checkBox = (CheckBox) findViewById(R.id.item_check);
			if (null != checkBox) {
				Bundle params = new Bundle();
				boolean checkboxIsChecked = checkBox.isChecked();
				params.putBoolean("wifi_status", !checkboxIsChecked);
				Analytics.logEvent("click_wifi_only", params);
				saveWifiOnly(!checkboxIsChecked);
				checkBox.setChecked(!checkboxIsChecked);
			}
			break;
		case R.id.about_container:
			openActivity(AboutActivity.class);
			Analytics.logEvent("click_about", new Bundle());
			break;

		case R.id.notice_container:
			openActivity(NoticeActivity.class);

			break;
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_settings;
	}

	@Override
	protected void initContent(Bundle savedInstanceState, View rootView) {
		setTitle(R.string.settings_title);
		setupNavigation();
		initViews();
	}

	private void openActivity(Class cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	private void initViews() {
		LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path_container);
		LinearLayout checkBoxContainer = (LinearLayout) findViewById(R.id.checkbox_container);
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.about_container);
		RelativeLayout noticeLayout = (RelativeLayout) findViewById(R.id.notice_container);

		wifiCheckBox = (CheckBox) findViewById(R.id.item_check);

		pathDescView = (TextView) findViewById(R.id.item_path_des);

		pathLayout.setOnClickListener(this);
		checkBoxContainer.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		// The listener's own setChecked passes the value the box already has, so it does not fire
		// the listener again. A value already saved, as the row's click saves it first, is not
		// logged again.
		wifiCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				if (isChecked == PreferenceStore.getBoolean(SettingsActivity.this, "wifi_status", true)) {
					return;
				}
				Bundle params = new Bundle();
				params.putBoolean("wifi_status", isChecked);
				Analytics.logEvent("click_wifi_only", params);
				saveWifiOnly(isChecked);
				wifiCheckBox.setChecked(isChecked);
			}
		});
	}

	private void saveWifiOnly(boolean status) {
		PreferenceStore.putBoolean(this, "wifi_status", status);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int mode = PreferenceStore.getInt(this, "mode", 0);
		String downloadsPath =  Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		// In mode 0 the text shows the parent of the video download directory, not the directory
		// itself; mode 1 shows the public Downloads path.
		String appPath = DownloadDirUtils.getDownloadDir(DirType.video).getParent();
		if (mode == 1) {
			pathDescView.setText(downloadsPath);
		} else {
			pathDescView.setText(appPath);
		}
		boolean wifiStatus = PreferenceStore.getBoolean(this, "wifi_status", true);
		// Setting the saved value fires the listener only when it differs from the box. The
		// listener then finds it equal to the saved value and returns, so resuming logs no event.
		wifiCheckBox.setChecked(wifiStatus);
	}

}
