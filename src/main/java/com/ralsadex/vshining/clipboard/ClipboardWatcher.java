/*
 * Reacts to clipboard changes by testing whether the new text starts with a listed video source's
 * domain. On a match it shows a search notification that carries that source's title and the
 * copied text. The watcher holds a Context so it can reach the clipboard and build notifications
 * each time the clip changes.
 */
package com.ralsadex.vshining.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.app.NotificationHandler;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoSourceUtil;
import com.briteria.framework.log.AppLogger;

/**
 * 检测视频来源网站
 */
public class ClipboardWatcher implements ClipboardManager.OnPrimaryClipChangedListener {
    private Context context;

    public ClipboardWatcher(Context context) {
        this.context = context;
    }

    /**
     * Returns the title of the first non-null source whose domain authority, tried first, or
     * domain is a prefix of the text. For example, text that starts with a source's domain
     * authority returns that source even if a later source also matches. Empty input, or no match,
     * yields the initial empty title.
     */
    private String findSourceTitle(String clipData) {
        String title = "";
        if (!TextUtils.isEmpty(clipData)) {
            for (VideoSource source : VideoSourceUtil.listedSources) {
                if (source != null) {
                    if (clipData.startsWith(source.getDomainAuthority())) {
                        title = source.getTitle();
                        break;
                    }
                    if (clipData.startsWith(source.getDomain())) {
                        title = source.getTitle();
                        break;
                    }
                }
            }
        }
        return title;
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipboardManager service = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = service.getPrimaryClip();
        // Only the first item is examined; a null clip or an item without text is skipped.
        ClipData.Item item = primaryClip == null ? null : primaryClip.getItemAt(0);

        if (item != null && item.getText() != null) {
            String clipText = item.getText().toString();
            AppLogger.info("VideoClipChangedListener", "ClipData %s", clipText);
            String sourceTitle = findSourceTitle(clipText);
            // An empty title means no source matched, so no notification is shown.
            if (!TextUtils.isEmpty(sourceTitle)) {
                new NotificationHandler(context).showSearchResult(sourceTitle, clipText);
            }
        }
    }
}
