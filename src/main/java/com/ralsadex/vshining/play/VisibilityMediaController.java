/*
 * A MediaController that reports each hide and show(timeout) to one optional listener, which
 * VideoPlayer uses to keep its own controls view in step. Exceptions from the base calls or the
 * listener are caught and dropped, so the listener is skipped whenever the base call fails.
 */
package com.ralsadex.vshining.play;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

public class VisibilityMediaController extends MediaController {

    private OnVisibilityChangedListener listener;

    @Override
    public void hide() {
        try {
            super.hide();
            // The listener is null until setOnVisibilityChangedListener is called.
            if(listener != null) {
                listener.onVisibilityChanged(this, false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void show(int timeout) {
        try {
            super.show(timeout);
            if(listener != null) {
                listener.onVisibilityChanged(this, true);
            }
        } catch (Exception e) {
        }
    }

    public VisibilityMediaController(Context context) {
        super(context);
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
    }

    public static interface OnVisibilityChangedListener {
        void onVisibilityChanged(View anchor, boolean visible);
    }
}
