/*
 * Wraps work that needs an activity, so that queuing the work does not keep the activity in
 * memory.
 */
package com.briteria.framework.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * A Runnable bound weakly to an activity: it runs perform only while the activity is alive and
 * not finishing.
 */
public abstract class ActivityRunnable<A extends Activity> implements Runnable {

    private final WeakReference<A> activityRef;

    public ActivityRunnable(A activity) {
        this.activityRef = new WeakReference<A>(activity);
    }

    protected abstract void perform(A activity);

    @Override
    public void run() {
        A activity = activityRef.get();
        // The work is skipped silently, and not retried, once the activity is collected or
        // finishing.
        if (activity != null && !activity.isFinishing())
            perform(activity);
    }
}
