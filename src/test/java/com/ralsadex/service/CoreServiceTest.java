/*
 * Checks the broadcast receiver that CoreService registers for debug actions. Senders holding the
 * DUMP permission can toggle debug logging with KeyEventDebug and copy the database with
 * KeyEventImmediate. A sender without DUMP changes nothing. The service is destroyed in finally so
 * its receiver does not outlive the test.
 */
package com.ralsadex.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.briteria.common.config.LooperCenter;
import com.briteria.framework.log.AppLogger;
import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.DirType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    /**
     * Idles the main looper to deliver the broadcast, then the io looper where the receiver's work
     * runs.
     */
    private void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(LooperCenter.getInstance().getLooper("io")).idle();
    }

    @Test
    public void receiverRunsDebugAndCopyDatabaseActions() {
        // The sender holds DUMP, as the adb shell does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
        try {
            send(new Intent("KeyEventDebug").putExtra("debug", true));
            assertTrue(AppLogger.isDebugEnabled());
            // An intent without the extra switches debug off again.
            send(new Intent("KeyEventDebug"));
            assertFalse(AppLogger.isDebugEnabled());

            File copy = new File(StorageHelper.getDirectory(DirType.root), "wink_internal.db");
            // Removing any old copy makes the length check prove that a new copy was written.
            copy.delete();
            send(new Intent("KeyEventImmediate").putExtra("copydb", true));
            assertTrue(copy.length() > 0);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void broadcastFromASenderWithoutDumpChangesNothing() {
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
        try {
            // Starting from off means a true afterwards could only come from the broadcast.
            AppLogger.setDebugEnabled(false, Log.VERBOSE);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("KeyEventDebug").putExtra("debug", true));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AppLogger.isDebugEnabled());
        } finally {
            service.destroy();
        }
    }
}
