/*
 * Routes ActivityRunnable's perform to onActivity, so the weak reference and the finishing check
 * still gate every call.
 */
package com.briteria.framework.util;

import android.app.Activity;

/**
 * ActivityRunnable under another name: onActivity is its perform.
 */
public abstract class ActivityCallback<A extends Activity> extends ActivityRunnable<A> {

    public ActivityCallback(A activity) {
        super(activity);
    }

    protected abstract void onActivity(A activity);

    @Override
    protected void perform(A activity) {
        onActivity(activity);
    }
}
