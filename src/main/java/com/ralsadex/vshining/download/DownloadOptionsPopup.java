/*
 * Shows a bottom popup in which the user picks one media resource of a video to download. show
 * builds the header (title, duration, source, share button) and a list driven by
 * DownloadOptionsAdapter, sizes the window to fit the screen and dims what lies behind it.
 * Checking an option row reaches checkListener, which records the position and enables OK; OK
 * stores the selected resource and dismisses. Every way of closing ends in dismissListener, which
 * cancels pending length requests off the main thread and then reports either the chosen resource
 * or a plain dismissal on the UI thread.
 */
package com.ralsadex.vshining.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.activity.BaseActivity;
import com.ralsadex.base.toast.DisplayHelper;
import com.ralsadex.vshining.share.ShareDialog;
import com.ralsadex.vshining.share.ShareItem;
import com.ralsadex.vshining.share.ShareTracker;
import com.ralsadex.vshining.share.ShareType;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.briteria.common.config.LooperCenter;
import com.briteria.framework.util.DensityUtils;

import gotube.video.downloader.lite.R;

/**
 * 下载选择弹窗。
 */
public final class DownloadOptionsPopup {
    final Activity activity;
    PopupWindow popupWindow;
    View okButton;
    PopupResultListener listener;
    DownloadOptionsAdapter adapter;
    MediaResource selectedResource;
    /**
     * selectedResource is set only by confirmSelection just before it dismisses, so cancel, share
     * and outside touches all report onPopupDismissed.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            runInBackground(new Runnable() {
                public void run() {
                    adapter.cancelPendingTasks();
                }
            });

            if (listener != null) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedResource != null) {
                            listener.onResourceSelected(selectedResource);
                        } else {
                            listener.onPopupDismissed();
                        }
                    }
                });
            }
        }
    };
    /**
     * Position last checked by the user, -1 until the first check.
     */
    int selectedPosition = -1;

    public DownloadOptionsPopup(Activity activity) {
        this.activity = activity;
    }

    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Closing this popup first reports a plain dismissal to the listener; then any open share
     * dialog is replaced by one for this video.
     */
    private void shareVideo(View view, Video video) {
        dismissPopup();
        ShareDialog.dismiss();
        ShareItem item = new ShareItem();
        item.video = video;
        item.type = ShareType.unknown;
        ShareDialog.showPopup(activity, view, item);
    }

    private void runOnUi(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    private void onCancel() {
        dismissPopup();
    }

    /**
     * BaseActivity supplies its own io thread; other activities post to the shared looper named
     * io.
     */
    private void runInBackground(Runnable runnable) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).runOnIoThread(runnable);
        } else {
            LooperCenter.getInstance().post("io", runnable);
        }
    }

    /**
     * OK is enabled only by a check, so finding nothing selected here is treated as a broken state
     * and throws.
     */
    private void confirmSelection() {
        MediaResource resource = adapter.getSelectedResource();
        if (resource == null) {
            throw new IllegalStateException("what happen, anything selected!");
        }
        this.selectedResource = resource;
        dismissPopup();
    }

    public final void setListener(PopupResultListener listener) {
        this.listener = listener;
    }

    /**
     * Must run on the UI thread. Each call builds a new view, adapter and window and replaces the
     * stored references.
     */
    public void show(final Video video) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.popup_download_options, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.item_title);
        titleTextView.setText(video.getTitle());

        TextView durationView = (TextView) view.findViewById(R.id.item_duration);
        if (!TextUtils.isEmpty(video.duration)) {
            durationView.setText(video.duration);
        }

        TextView videoSourceView =(TextView) view.findViewById(R.id.item_source);
        videoSourceView.setText(video.getSource().toString());

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        View shareView = view.findViewById(R.id.share_it);
        String watchLink = video.watchLink;
        // A missing link, or the literal text null, hides the share button.
        if (TextUtils.isEmpty(watchLink) || watchLink.equals("null")) {
            shareView.setVisibility(View.GONE);
        } else {
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareTracker.reportShareClick(ShareType.video.toString());
                    shareVideo(v, video);
                }
            });
        }

        okButton = view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new DownloadOptionsAdapter(activity);
        // Set before any row is bound, since bindHolder reads the listener when it binds option
        // rows.
        adapter.setCheckListener(checkListener);
        adapter.setVideo(video);
        recyclerView.setAdapter(adapter);
        // Header rows are subtracted so itemCount holds option rows only, e.g. 7 rows in 2 groups
        // leave 5.
        int itemCount = adapter.getItemCount();
        int groupCount = adapter.getGroupCount();
        itemCount -= groupCount;

        // heights in dp: header part, group rows and item rows
        int totalHeight = 190 + groupCount * 54 + itemCount * 56;

        // Available height is the screen height minus the action bar, when one is reported, and
        // minus the status bar, in pixels.
        int height = VersionUtils.getScreenSize(activity).y;
        int actionBarSize = DisplayHelper.getActionBarHeight(activity);
        if (actionBarSize > 0) {
            height -= actionBarSize;
        }
        height -= DisplayHelper.getStatusBarHeight(activity);

        // drop item rows until the popup fits into the available height
        int maxHeight = DensityUtils.pxToDp(activity, height);
        // Example: 2 groups and 5 rows need 190 + 108 + 280 = 578 dp; with 500 dp available the
        // loop drops to 4 rows (522) and then 3 (466). The adapter still holds every row.
        while (totalHeight > maxHeight) {
            itemCount--;
            totalHeight = 190 + groupCount * 54 + itemCount * 56;
        }

        // The window takes pixels, so the dp total is converted back.
        totalHeight = DensityUtils.dpToPx(activity, totalHeight);

        PopupWindow window = new PopupWindow(view
                , ViewGroup.LayoutParams.MATCH_PARENT
                , totalHeight
                , true);
        // Together with outside touchable, a background drawable lets a touch outside dismiss the
        // window.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setOnDismissListener(dismissListener);
        window.setAnimationStyle(R.style.PopupAnimation);
        popupWindow = window;
        // Full width, anchored to the bottom edge of the activity's decor view.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        // Runs once after the first layout, when the popup's window exists, to dim the activity
        // behind it.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //discover the real decorView (top level)
                View decorView = (View) v.getParent();
                // Walks up the parents until the next one is a ViewRootImpl; the last view passed
                // is the popup's top-level view, whose layout params are the window's. If that
                // class cannot be loaded, the direct parent is used.
                try {
                    final Class<?> viewRootClass = Class.forName("android.view.ViewRootImpl");
                    ViewParent parent = v.getParent();
                    while (!viewRootClass.isInstance(parent)) {
                        decorView = (View) parent;
                        parent = decorView.getParent();
                    }
                } catch (ClassNotFoundException ignore) {
                }
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
                // Dims the content behind by 0.3 on the 0 to 1 scale.
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                layoutParams.dimAmount = 0.3f;
                windowManager.updateViewLayout(decorView, layoutParams);

                // Removed so later layouts do not update the window again.
                v.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * The position comes from the tag that ItemViewHolder.setCheckListener put on the radio
     * button. Only checks are handled; the old row is unchecked when the adapter rebinds it. OK is
     * enabled on the first check and stays enabled after that.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            int position = (int) button.getTag(R.id.position_tag);
            if (checked) {
                if (selectedPosition == -1) {
                    okButton.setEnabled(true);
                }
                selectedPosition = position;

                adapter.setSelected(position);
            }
        }
    };

    public interface PopupResultListener {
        void onResourceSelected(MediaResource resource);

        void onPopupDismissed();
    }

}
