/*
 * Hides the window title, can swallow a second touch-down that arrives within 500 ms of the
 * previous accepted one, and ties the global toast switch and font scale to the activity's
 * visibility. onCreate runs setupViews before the superclass onCreate, so subclass setup happens
 * ahead of the parent's creation logic. onPause turns toasts off, and onResume turns them back on
 * after forcing the font scale to 1.0.
 */
package com.ralsadex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.ralsadex.base.toast.DisplayHelper;
import com.ralsadex.base.toast.ToastHelper;
import com.briteria.common.config.CallbackActivity;

@SuppressLint("NewApi")
public class BaseActivity extends CallbackActivity {
	protected void setupViews(Bundle savedInstanceState) {
	}
	
    private long lastTapTime = 0;
    /**
     * While this is false, dispatchTouchEvent passes every event through unfiltered.
     */
    private boolean debounceEnabled = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        // Only ACTION_DOWN is filtered. Returning true consumes that event so no view receives it,
        // while the MOVE and UP events of the same gesture still go to super.
        if (action == MotionEvent.ACTION_DOWN && debounceEnabled) {
            if (isRepeatedTap()) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    // Returns true when this tap comes within 500 ms of the last accepted one.
    protected boolean isRepeatedTap() {
        long now = System.currentTimeMillis();

        long diff = now - lastTapTime;

        // A negative diff means the clock moved backwards; it does not count as a repeat and
        // resets lastTapTime. Example: last accepted tap at 1000 and now 1400 gives diff 400, so
        // the tap is rejected and lastTapTime stays 1000.
        if (diff >= 0 && diff <= 500) {
            return true;
        }

        lastTapTime = now;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, which is why it comes
        // before setupViews and the superclass onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupViews(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ToastHelper.enabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        DisplayHelper.resetFontScale(this);
        ToastHelper.enabled = true;
    }
}
