/*
 * Puts a window into sticky immersive full-screen mode on Lollipop and later, hiding the
 * navigation bar and drawing behind transparent system bars. enableImmersive sets the flags on the
 * window's layout attributes and also on the decor view, retrying through a Handler until the
 * decor view exists. On older versions it does nothing.
 */
package com.ralsadex.base.toast;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersiveHelper {
    public static void addSystemUiFlags(View v, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The flags are ORed into the current value, so visibility flags that are already set
            // are kept.
            v.setSystemUiVisibility(v.getSystemUiVisibility() | flags);
        }
    }

    public static void enableImmersive(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int flagFullScreen = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            applyImmersiveFlags(window, flagFullScreen);
            // new Handler() binds to the calling thread's looper, so enableImmersive must be
            // called from a thread that has a looper, normally the UI thread. Each retry posts to
            // that same handler.
            applyWhenDecorReady(window, new Handler(), flagFullScreen);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void applyImmersiveFlags(Window window, int flags) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.systemUiVisibility |= flags;
        window.setAttributes(attrs);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    // Retries on the handler until the window's decor view exists.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void applyWhenDecorReady(final Window window,
            final Handler handler, final int flags) {
        // peekDecorView, unlike getDecorView, never creates the decor view, so this only waits
        // until setContentView or the system has created it.
        View decorView = window.peekDecorView();
        if (decorView != null) {
            addSystemUiFlags(decorView, flags);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyWhenDecorReady(window, handler, flags);
                }
            });
        }
    }
}
