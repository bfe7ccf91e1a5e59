/*
 * Shows a small popup next to a download row's more button, with share, open-in-web and delete for
 * that download. A static field tracks the current popup. showMorePopup dismisses any earlier one
 * first, and each action dismisses the current one. Delete asks for confirmation, then removes the
 * entry from the caller's list and through DownloadManager, whose event makes the screens reload.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.analytics.Analytics;
import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.vshining.search.DetailActivity;
import com.ralsadex.vshining.share.ShareDialog;
import com.ralsadex.vshining.share.ShareItem;
import com.ralsadex.vshining.share.ShareTracker;
import com.ralsadex.vshining.share.ShareType;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.log.AppLogger;

import gotube.video.downloader.lite.R;

import java.util.List;

public class MorePopup {
    /**
     * The popup last shown, or null. It is static, so it is shared across every screen.
     */
    private static PopupWindow popupWindow;

    /**
     * Only a showing popup is dismissed and cleared; a popup that is not showing stays referenced.
     * Exceptions from dismiss are logged, not thrown.
     */
    public static void dismissPopup() {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * containerView must carry a DownloadInfo tag and contain item_downloaded_more, the anchor.
     * Without a tag this does nothing. Deleting removes the entry from items as well as from the
     * manager.
     */
    public static void showMorePopup(final Context context, final View containerView, final List<DownloadInfo> items) {
        // Closes any earlier popup first, so only one is tracked.
        dismissPopup();

        final DownloadInfo info = (DownloadInfo) containerView.getTag();
        if (info != null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.more_popup_view, null);
            TextView textShare = (TextView) contentView.findViewById(R.id.more_share);
            TextView textGoWeb = (TextView) contentView.findViewById(R.id.more_go_web);
            TextView textDelete = (TextView) contentView.findViewById(R.id.more_delete);

            Resources res = context.getResources();
            // getDimension returns pixels as a float, which is truncated to int.
            int popupWidth = (int) res.getDimension(R.dimen.more_pop_width);
            int popupHeight = (int) res.getDimension(R.dimen.more_pop_height);

            // Sets the x position: anchorX - (width - marginLeft). For example, a width of 120, padding of
            // 10 and margin of 20 give width 130 and x = anchorX - 110, in pixels.
            int width = (int) (popupWidth + res.getDimension(R.dimen.more_pop_padding_left));
            int marginLeft = (int) res.getDimension(R.dimen.more_pop_margin_left);

            // The last argument makes the popup focusable, so it takes input while shown.
            PopupWindow popupWindow = new PopupWindow(contentView, popupWidth, popupHeight, true);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Returning false passes every touch on to the popup's normal handling.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // The tag's resource must be a MediaResource with an owner. The cast and getOwner run
            // when the popup opens, before any item is tapped.
            final MediaResource resource = (MediaResource) info.getResource();
            final Video video = resource.getOwner();
            // Closes this popup and any open share dialog, then opens a new one for the downloaded
            // file's local path.
            textShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    Analytics.logEvent("file_more_share", new Bundle());

                    ShareDialog.dismiss();
                    ShareTracker.reportShareClick(ShareType.video.toString());

                    ShareItem item = new ShareItem();
                    item.video = video;
                    item.type = ShareType.unknown;
                    item.filePath = info.getLocalFilePath();
                    ShareDialog.showPopup(context, v, item);
                }
            });

            textGoWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("file_more_website", new Bundle());
                    Intent intent = new Intent(context, DetailActivity.class);
                    // A watch link that is empty or the literal text "null" falls back to the
                    // resource's own url.
                    if (!TextUtils.isEmpty(video.watchLink) && !"null".equals(video.watchLink)) {
                        intent.putExtra("url", video.watchLink);
                    } else {
                        intent.putExtra("url", resource.getUrl());
                    }
                    context.startActivity(intent);

                    dismissPopup();
                }
            });

            textDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("file_more_delete", new Bundle());

                    // The popup closes before the confirmation dialog opens.
                    dismissPopup();
                    DialogHelper.showResAlertDialogTwoButtons(context, R.string.tip_delete, 0, R.string.btn_ok, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button deletes. The caller's list drops the entry
                            // even before the DownloadsChangedEvent reload.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                items.remove(info);
                                DownloadManager.getInstance().deleteDownloadByKey(info.getKey());
                            }
                        }
                    });
                }
            });

            // Screen coordinates of the anchor: the popup's top lines up with the anchor's top and
            // is shifted left by width - marginLeft.
            View anchor = containerView.findViewById(R.id.item_downloaded_more);
            int[] xy = new int[2];
            anchor.getLocationOnScreen(xy);

            // Stored before showing, so dismissPopup and the item handlers can close it.
            MorePopup.popupWindow = popupWindow;
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xy[0] - (width - marginLeft), xy[1]);
        }
    }
}
