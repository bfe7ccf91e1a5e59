/*
 * Finds the installed activities that accept ACTION_SEND for the content and wraps each one in a
 * ShareItem that copies the request's type, video and file path. The items are then sorted by a
 * fixed package ranking. buildShareList must run before getShareItems and getPageCount return
 * anything, and repeated calls append to the same list.
 */
package com.ralsadex.vshining.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareTargets {

    private List<ResolveInfo> resolveInfos = new ArrayList<>();
    private List<ShareItem> shareItems = new ArrayList<>();

    /**
     * Also overwrites the resolveInfos field, besides returning the list.
     */
    private List<ResolveInfo> queryShareActivities(Context context, String mimetype) {
        Intent it = new Intent(Intent.ACTION_SEND, null);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setType(mimetype);
        PackageManager pm = context.getPackageManager();
        resolveInfos = pm.queryIntentActivities(it, 0);
        return resolveInfos;
    }

    public List<ShareItem> getShareItems() {
        return new ArrayList<>(shareItems);
    }

    void buildShareList(Context context, ShareItem model) {
        if (!TextUtils.isEmpty(model.filePath)) {
            resolveInfos = queryShareActivities(context, "audio/*");
        } else {
            resolveInfos = queryShareActivities(context, "text/plain");
        }
        // With no receivers, shareItems stays empty and getPageCount returns 0.
        if (resolveInfos.size() == 0) {
            return;
        }

        Comparator<ShareItem> comparator = new Comparator<ShareItem>() {

            // Passes is2 before is1, which reverses the order CompareUtils.compare gives for the
            // pair.
            public int compareByRank(ShareItem is1, ShareItem is2) {
                return com.ralsadex.wink.util.CompareUtils.compare(is2.rank, is1.rank);
            }

            @Override
            public int compare(ShareItem is1, ShareItem is2) {
                return compareByRank(is1, is2);
            }
        };

        for (int i = 0; i < resolveInfos.size(); i++) {
            ShareItem item = new ShareItem();
            item.resolveInfo = resolveInfos.get(i);
            String packageName = item.resolveInfo.activityInfo.packageName;
            // Only these five packages get a rank; every other package keeps the default 0.
            if (packageName.equals("com.android.mms")) {
                item.rank = 1;
            } else if (packageName.equals("com.tencent.mm")) {
                item.rank = 2;
            } else if (packageName.equals("com.tencent.mobileqq")) {
                item.rank = 3;
            } else if (packageName.equals("com.facebook.katana")) {
                item.rank = 4;
            } else if (packageName.equals("com.dewmobile.kuaiya")) {
                item.rank = 5;
            }
            item.type = model.type;
            item.video = model.video;
            item.filePath = model.filePath;
            shareItems.add(item);
        }

        // Collections.sort is stable, so items of equal rank keep the order of the query result.
        Collections.sort(shareItems, comparator);
    }

    /**
     * Ceiling division by six: 7 items give 7/6 = 1 with remainder 1, so 2 pages; 12 give 2; 0
     * give 0.
     */
    public int getPageCount() {
        int count = shareItems.size();
        if (count % 6 > 0) {
            return (count / 6) + 1;
        } else {
            return (count / 6);
        }
    }

}
