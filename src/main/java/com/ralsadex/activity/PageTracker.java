/*
 * Records visit timings for each activity and reports them through Analytics. recordCreate stores
 * a PageRecord keyed by the activity's hashCode. recordResumed starts a ResumedPage only when that
 * record exists, and recordPaused turns the ResumedPage into a page_nav event. recordDestroyed
 * removes the PageRecord and emits a page_lifecycle event that covers creation to destruction. An
 * activity's calls must arrive as create, resume, pause, destroy, because a resume without an
 * earlier create is ignored.
 */
package com.ralsadex.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.SparseArray;

import com.ralsadex.analytics.Analytics;

public class PageTracker {

	/**
	 * An entry lives from recordCreate until recordDestroyed removes it.
	 */
	private static final SparseArray<PageRecord> pageRecords = new SparseArray<PageRecord>();
	private static final SparseArray<ResumedPage> resumedPages = new SparseArray<ResumedPage>();

	private static class PageRecord {
		String pageName;
		long createdTime;
		String action;
		String fromPage;
		int resumeCount;
	}
	
	private static class ResumedPage {
		String pageName;
		long startTime;
	}

	public static void recordCreate(Activity activity) {
		int code = activity.hashCode();
		PageRecord record = new PageRecord();
		record.pageName = activity.getClass().getSimpleName();
		record.createdTime = System.currentTimeMillis();
		if (activity.getIntent() != null) {
			record.action = activity.getIntent().getAction();
		}
		record.resumeCount = 0;

		// start from same app
		if (activity.getPackageName().equals(activity.getCallingPackage())) {
			ComponentName compName = activity.getCallingActivity();
			if (compName != null) {
				String clsName = compName.getClassName();
				// Keeps only the simple class name for callers in the same app; for example
				// a.b.HomeActivity becomes HomeActivity. A name with no dot is kept whole.
				int dotPos = clsName.lastIndexOf('.');
				if(dotPos >= 0) {
					clsName = clsName.substring(dotPos + 1);
				}
				record.fromPage = clsName;
			}
		} else {
			ComponentName compName = activity.getCallingActivity();
			if (compName != null) {
				// Callers from other apps keep the full package/class form.
				record.fromPage = compName.flattenToString();
			}
		}

		pageRecords.put(code, record);
	}
	
	public static void recordResumed(Activity activity) {
		int code = activity.hashCode();
		PageRecord record = pageRecords.get(code);
		if(record != null) {
			ResumedPage resumedPage = new ResumedPage();
			resumedPage.pageName = activity.getClass().getSimpleName();
			resumedPage.startTime = System.currentTimeMillis();
			resumedPages.put(code, resumedPage);
			
			record.resumeCount++;
		}
	}

	public static void recordPaused(Activity activity) {
		int code = activity.hashCode();
		ResumedPage resumedPage = resumedPages.get(code);
		if (resumedPage != null) {
			// The entry is removed before logging, so a second pause without a resume in between
			// reports nothing.
			resumedPages.remove(code);
			long now = System.currentTimeMillis();
			long duration = now - resumedPage.startTime;
			// Durations are clamped: a negative value (clock moved back) and a value of one hour
			// or more (3600000 ms) are both reported as 0. Example: start 10000 and now 3610000
			// gives 3600000, which is sent as 0.
			if(duration < 0) {
				duration = 0L;
			}
			if(duration >= 3600000L) {
				duration = 0L;
			}
			Bundle params = new Bundle();
			params.putString("page_name", resumedPage.pageName);
			params.putLong("duration", duration);
			params.putLong("start", resumedPage.startTime);
			params.putLong("end", now);
			// The same hashCode is sent as lifecycle_id in page_lifecycle, so the two event types
			// can be matched per activity instance.
			params.putLong("lifecycle_id", code);
			Analytics.logEvent("page_nav", params);
		}
	}

	public static void recordDestroyed(Activity activity) {
		int code = activity.hashCode();
		PageRecord record = pageRecords.get(code);
		if (record != null) {
			pageRecords.remove(code);
			long now = System.currentTimeMillis();
			// Uses the same clamp as recordPaused, but measures from createdTime instead of the
			// resume time.
			long duration = now - record.createdTime;
			if(duration < 0) {
				duration = 0L;
			}
			if(duration >= 3600000L) {
				duration = 0L;
			}
			Bundle params = new Bundle();
			params.putLong("lifecycle_id", code);
			params.putString("page_name", record.pageName);
			params.putLong("duration", duration);
			params.putLong("start", record.createdTime);
			params.putLong("end", now);
			// from and action are added only when present, so consumers of page_lifecycle must
			// treat them as optional.
			if(record.fromPage != null) {
				params.putString("from", record.fromPage);
			}
			if(null != record.action) {
				params.putString("action", record.action);
			}
			Analytics.logEvent("page_lifecycle", params);
		}
	}

}
