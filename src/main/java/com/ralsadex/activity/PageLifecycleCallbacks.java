/*
 * Forwards each activity's create, resume, pause and destroy callbacks to PageTracker after the
 * superclass handling has run, so every activity this adapter is registered for gets its page
 * timings recorded.
 */
package com.ralsadex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.briteria.common.config.ActivityLifecycleAdapter;

public class PageLifecycleCallbacks extends ActivityLifecycleAdapter {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		super.onActivityCreated(activity, savedInstanceState);
		PageTracker.recordCreate(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		super.onActivityPaused(activity);
		PageTracker.recordPaused(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		super.onActivityDestroyed(activity);
		PageTracker.recordDestroyed(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		super.onActivityResumed(activity);
		PageTracker.recordResumed(activity);
	}

}
