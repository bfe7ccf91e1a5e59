/*
 * Forwards context and orientation unchanged to OrientedDividerDecoration and adds no behaviour of
 * its own.
 */
package com.ralsadex.widget;

import android.content.Context;

import com.ralsadex.vshining.main.OrientedDividerDecoration;

/**
 * The divider of the video list: the app's OrientedDividerDecoration under this name.
 */
public class ListDividerDecoration extends OrientedDividerDecoration {
    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
