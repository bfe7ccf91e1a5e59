/*
 * Shows the about screen under the toolbar, filling one text view with the app's version name and
 * another with the legend text, into which the app name is inserted.
 */
package com.ralsadex.vshining.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.activity.ToolbarActivity;

import gotube.video.downloader.lite.R;

public class AboutActivity extends ToolbarActivity {

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void initContent(Bundle savedInstanceState, View rootView) {
		setTitle(R.string.settings_about);
		setupNavigation();
		initViews();
	}

	private void initViews() {
		TextView text = (TextView) findViewById(R.id.about_version_text);
		TextView legend = (TextView) findViewById(R.id.about_header_text);

		// The version name from VersionUtils fills the about_version format string.
		String versionName = VersionUtils.getVersionName(this);
		text.setText(getString(R.string.about_version, versionName));
		legend.setText(getString(R.string.legend, getString(R.string.app_name)));
	}

}
