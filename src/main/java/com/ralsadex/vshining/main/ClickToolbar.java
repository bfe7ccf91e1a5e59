/*
 * Toolbar that lets several navigation-button click listeners coexist. Every
 * setNavigationOnClickListener call installs one shared dispatcher on the real toolbar and appends
 * the given listener. The dispatcher then calls all listeners in the order they were added.
 * clearNavigationListeners empties the list, but the dispatcher stays installed.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ClickToolbar extends Toolbar {
    private List<OnClickListener> navigationListeners = new ArrayList<>();
    private OnClickListener navigationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (OnClickListener cb : navigationListeners) {
                cb.onClick(v);
            }
        }
    };

    public ClickToolbar(Context context) {
        super(context);
    }

    public ClickToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clearNavigationListeners() {
        if (navigationListeners != null) {
            navigationListeners.clear();
        }
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        // The dispatcher replaces whatever was set before. A null listener does not remove
        // existing listeners, and one added twice is only stored once.
        super.setNavigationOnClickListener(navigationClickListener);

        if (listener != null && !navigationListeners.contains(listener)) {
            navigationListeners.add(listener);
        }
    }
}
