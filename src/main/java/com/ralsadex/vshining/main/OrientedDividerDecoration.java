/*
 * Draws a divider drawable between the items of a linear RecyclerView, either below each row
 * (vertical) or to the right of each column (horizontal). getItemOffsets reserves the drawable's
 * intrinsic height or width after every item. onDraw then paints the drawable for each attached
 * child, choosing the side from the orientation that setOrientation keeps.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import gotube.video.downloader.lite.R;

public class OrientedDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;

    public OrientedDividerDecoration(Context context, int orientation) {
        divider = context.getResources().getDrawable(R.drawable.divider_line);
        setOrientation(orientation);
    }

    /**
     * Each line spans the parent's width inside its left and right padding and starts below the
     * child's bottom margin. For example, a child ending at 100 with a bottom margin of 4 and a
     * 1-pixel drawable gets bounds from 104 to 105.
     */
    private void drawVertical(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =  (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Mirrors drawVertical. Each line spans the parent's padded height, starts to the right of the
     * child's right margin and is as wide as the drawable.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Only the two LinearLayoutManager constants are accepted. The constructor also goes through
     * this method, so a wrong value fails at construction.
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawHorizontal(c, parent, state);
        } else {
            drawVertical(c, parent, state);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            // Space is reserved below every item, including the last, so the last row also gets a
            // divider gap.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
