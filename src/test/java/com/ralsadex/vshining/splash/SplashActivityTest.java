/*
 * Tests the app's start: the manifest's launcher activity is built like a home-screen launch, the
 * splash delay is idled away, and a permission request must follow. Granting every asked
 * permission leads to MainActivity, whose toolbar title and site grid entries are printed. Denying
 * the first permission finishes the splash without starting anything.
 */
package com.ralsadex.vshining.splash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.ralsadex.vshining.main.MainActivity;
import com.ralsadex.vshining.main.RequestParams;
import com.ralsadex.vshining.main.VideoSitesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import gotube.video.downloader.lite.R;

/**
 * The app's start: README runs launchReachesMainScreen, which prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the launcher activity of the manifest, as the home screen does, and waits out the splash delay. */
    private SplashActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry rather than being named directly, so
        // the cast on return also checks that the launcher is SplashActivity.
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(cls, launcher).setup().get();
        // Two seconds of virtual time run the delayed work queued by the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the system's permission request opens over the splash
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        return (SplashActivity) splash;
    }

    @Test
    public void launchReachesMainScreen() throws Exception {
        SplashActivity splash = launch();
        // The requested permissions are read back from the request, so the test never has to list
        // them.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every entry; request code
        // 100 is the one the activity handles.
        splash.onRequestPermissionsResult(100, asked, new int[asked.length]);

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        RecyclerView grid = main.findViewById(R.id.recycle_view);
        List<RequestParams> sites = ((VideoSitesAdapter) grid.getAdapter()).getItems();
        for (RequestParams site : sites) {
            System.out.println("  " + site.getTitle() + "  " + site.getUrl());
        }
        assertFalse(sites.isEmpty());
    }

    @Test
    public void deniedPermissionEndsSplash() throws Exception {
        SplashActivity splash = launch();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the first result is denied; the others remain granted.
        results[0] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(100, asked, results);
        assertTrue(splash.isFinishing());
        // The splash finishes and starts no next activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
