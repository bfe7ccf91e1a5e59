/*
 * Sends share analytics: reportShare logs the item's type and target activity class under
 * share_to_app, and reportShareClick logs only a type under click_share_app.
 */
package com.ralsadex.vshining.share;

import android.os.Bundle;

import com.ralsadex.analytics.Analytics;

public class ShareTracker {

    public static void reportShare(ShareItem shareItem) {
        // type and resolveInfo must be set, since both are dereferenced.
        String type = shareItem.type.toString();
        String app = shareItem.resolveInfo.activityInfo.name;
        Bundle params = new Bundle();
        params.putString("share_type", type);
        params.putString("share_app", app);
        Analytics.logEvent("share_to_app", params);
    }


    public static void reportShareClick(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("share_type", type);
        Analytics.logEvent("click_share_app", bundle);
    }


}
