/*
 * Checks that an event posted from a background thread is delivered on the main looper. A listener
 * for StringBuilder records the value and whether it ran on the main thread. Joining the worker
 * before idling ensures the post has happened, so idling the main looper delivers it exactly once.
 */
package com.briteria.framework.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void postFromWorkerReachesListenerOnMainLooper() throws Exception {
        final List<Object> got = new ArrayList<>();
        // A one-element array lets the listener write a flag that the test reads afterwards.
        final boolean[] onMain = new boolean[1];
        NotificationCenter.getInstance().register(StringBuilder.class, new NotificationListener<StringBuilder>() {
            @Override
            public void onNotify(String key, StringBuilder value) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                got.add(value);
            }
        });
        final StringBuilder event = new StringBuilder("e");
        Thread worker = new Thread(() -> NotificationCenter.getInstance().post(event));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        // Same instance, not just an equal one, and delivered on the main thread.
        assertTrue(got.get(0) == event && onMain[0]);
    }
}
