/*
 * Builds one equal-width TextView tab per adapter page inside a horizontal LinearLayout and draws
 * a sliding bar under the current tab. A private PageListener registered on the pager keeps
 * currentPosition and currentPositionOffset in step with the pager. onDraw uses those two fields
 * to place the bar between two tabs while a swipe is in progress. The same listener recolours the
 * tabs and scrolls the strip when a page settles, then forwards each event to an optional delegate
 * listener. setViewPager must be called after the pager has its adapter, because the tabs are
 * built once from it.
 */
package com.ralsadex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager (titles from the adapter's getPageTitle), with an
 * indicator under the current one. A tap selects the page unless tabs are switched off with
 * setTabsEnabled(false).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Both are ARGB values passed to setTextColor. The selected tab uses the higher alpha of the
     * two, so it reads darker than the others.
     */
    private static final int SELECTED_TEXT_COLOR = 0xDE000000;
    private static final int TEXT_COLOR = 0x8A000000;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private boolean tabsEnabled = true;
    private int currentPosition;
    private float currentPositionOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the container stretch to the strip's width, so the weighted tabs share the whole
        // width instead of collapsing.
        setFillViewport(true);
        // ViewGroups skip onDraw by default; without this the indicator bar would never be drawn.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xFFFFA000);
        // Converts 3dp to pixels and truncates the result. For example, density 2.0 gives 6 px and
        // density 1.5 gives 4.5, which becomes 4 px.
        indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new PageListener());
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // The tab count is fixed here. Pages the adapter adds later get no tab until setViewPager
        // runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        currentPosition = pager.getCurrentItem();
        updateTabs();
    }

    /**
     * Only one delegate is kept, and a new call replaces it. The delegate hears each event after
     * the strip has updated itself.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setTabsEnabled(boolean enabled) {
        // A disabled TextView does not fire its click listener, so taps stop changing pages.
        // Swiping the pager itself is not affected.
        tabsEnabled = enabled;
        updateTabs();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        // A width of 0 with weight 1 gives every tab an equal share of the container's width.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // The cast holds because addTab is the only place that adds children.
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setEnabled(tabsEnabled);
            tab.setTextColor(i == currentPosition ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        // currentPosition comes from the pager and must therefore be a valid index of a tab.
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves both edges toward the next tab by the scroll fraction. With offset 0.25, this tab
        // at 0–100 and the next at 100–200, the bar spans 25–125.
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        // The bar sits along the bottom edge of the strip, indicatorHeight pixels tall.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair being scrolled. Only the bar moves here
            // through invalidate; text colours change in onPageSelected.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            updateTabs();
            // Brings the selected tab's left edge to the start of the strip, within the limits of
            // the scroll range.
            smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
