package com.briteria.common.config;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void startedActivityIsTrackedAndFinishAllFinishesIt() {
        CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        assertSame(activity, ActivityTracker.getTopActivity());
        ActivityTracker.finishAll();
        assertTrue(activity.isFinishing());
    }
}
