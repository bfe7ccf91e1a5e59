/*
 * Shows a full-screen popup, anchored at the bottom, that lists the apps able to receive a share,
 * six to a page, with dot indicators. showPopup first closes any earlier popup, has ShareTargets
 * query and rank the targets, adds dots only when there is more than one page, and gives the pages
 * to a SharePagerAdapter. The static fields hold the one popup being tracked and its dot state, so
 * they are shared by every caller. SharePagerAdapter calls dismiss when a target is tapped, and
 * the window's dismiss listener clears the same fields on every other way of closing.
 */
package com.ralsadex.vshining.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briteria.framework.util.DensityUtils;

import com.ralsadex.vshining.share.adapter.SharePagerAdapter;

import gotube.video.downloader.lite.R;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    /**
     * The single tracked window, replaced by each showPopup call and nulled when it closes.
     */
    private static PopupWindow popupWindow;
    /**
     * Page index of the dot that is currently disabled, since a disabled dot marks the selected
     * page.
     */
    private static int currentDot = 0;
    /**
     * One dot per page, indexed by page position; only valid while a multi-page popup is open.
     */
    private static List<View> dotViews;

    /**
     * popupWindow is cleared by the window's dismiss listener. Any exception from dismissing is
     * swallowed.
     */
    public static void dismiss() {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the indicator from scratch and resets currentDot to 0 to match the pager's first
     * page; for example, size 3 gives three 8dp square dots, each with a 5dp left margin.
     */
    public static void addDots(Context context, int size, LinearLayout dotViewContainer) {
        dotViews = new ArrayList<>();
        currentDot = 0;
        dotViewContainer.removeAllViews();
        int dotSize = DensityUtils.dpToPx(context, 8);
        int margin = DensityUtils.dpToPx(context, 5);
        for (int i = 0; i < size; i++) {
            View dotView = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.leftMargin = margin;
            dotView.setLayoutParams(params);
            dotView.setBackgroundResource(R.drawable.dot_view_selector);
            // The first dot starts disabled, which agrees with currentDot being 0.
            if (i == 0) {
                dotView.setEnabled(false);
            }
            dotViewContainer.addView(dotView);
            dotViews.add(dotView);
        }
    }

    @SuppressLint("InflateParams")
    public static void showPopup(Context context, View anchor, final ShareItem shareItem) {
        // Closes any earlier popup first, so the static fields describe only the one built below.
        dismiss();

        //show popup
        View view = LayoutInflater.from(context).inflate(R.layout.share_popup_view_new, null);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        LinearLayout dotViewContainer = (LinearLayout) view.findViewById(R.id.dotViews);

        TextView cancel = (TextView) view.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //get share targets
        ShareTargets shareTargets = new ShareTargets();
        shareTargets.buildShareList(context, shareItem);
        int size = shareTargets.getPageCount();
        // With zero or one page there is nothing to indicate, so the dot row is hidden and no page
        // listener is added.
        if (size > 1) {
            addDots(context, size, dotViewContainer);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position < dotViews.size()) {
                        // The new page's dot is disabled and the previous one re-enabled, then
                        // currentDot moves on, so exactly one dot stays disabled.
                        dotViews.get(position).setEnabled(false);
                        dotViews.get(currentDot).setEnabled(true);
                        currentDot = position;
                    }
                }
            });
        } else {
            dotViewContainer.setVisibility(View.GONE);
        }
        // The adapter gets a copy of the sorted items and the same page count that the dots used.
        viewPager.setAdapter(new SharePagerAdapter(context, shareTargets.getShareItems(), size));

        // A finger lift on the root view that no child handled closes the popup; returning true
        // consumes the whole gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // PopupWindow uses a background drawable to handle outside touches and the back key.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.PopupAnimation);
        // Back key and outside touches dismiss the window without dismiss(), so it lets go here.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
                dotViews = null;
            }
        });
        // Stored before showing, so a dismiss called while the window appears can still find it.
        ShareDialog.popupWindow = window;
        window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

}
