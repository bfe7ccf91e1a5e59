/*
 * Forwards context and orientation unchanged to OrientedDividerDecoration and adds no behaviour of
 * its own.
 */
package com.ralsadex.widget;

import android.content.Context;

import com.ralsadex.vshining.main.OrientedDividerDecoration;

/**
 * The divider of the download lists: the app's OrientedDividerDecoration under this name.
 */
public class DividerDecoration extends OrientedDividerDecoration {
    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
