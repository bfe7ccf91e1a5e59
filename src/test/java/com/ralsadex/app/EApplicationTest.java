/*
 * Checks that the application, once Robolectric has created it before the test runs, has already
 * asked to start CoreService.
 */
package com.ralsadex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ralsadex.service.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EApplicationTest {

    @Test
    public void startStartsCoreService() {
        Application app = RuntimeEnvironment.getApplication();
        // The first service start recorded by the shadow application.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, CoreService.class), started.getComponent());
    }
}
