/*
 * Shows the notice screen's fixed layout with a title and toolbar navigation; it has no other
 * logic.
 */
package com.ralsadex.vshining.settings;

import android.os.Bundle;
import android.view.View;

import com.ralsadex.activity.ToolbarActivity;

import gotube.video.downloader.lite.R;

public class NoticeActivity extends ToolbarActivity {

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_notice;
	}

	@Override
	protected void initContent(Bundle savedInstanceState, View rootView) {
		setTitle(R.string.settings_notice);
		setupNavigation();
	}
}
