/*
 * Caches probe results per watch link in an LRU that holds up to 100 entries. Empty or null links
 * are never stored or looked up.
 */
package com.ralsadex.vshining.video.probe;

import android.text.TextUtils;
import android.util.LruCache;

import com.ralsadex.wink.util.ObjectUtils;

public class ProbeCache {
    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so this is a limit of 100
     * links.
     */
    final LruCache<String, ProbeResult> lruCache = new LruCache<String, ProbeResult>(100);

    public ProbeResult get(String watchLink) {
        return TextUtils.isEmpty(watchLink) ? null : lruCache.get(watchLink);
    }

    /**
     * A valid result has the given title and the link written into its own meta before it is
     * stored, so the caller's object changes. A null or EMPTY result is stored as EMPTY, so a
     * failed probe is remembered and get returns EMPTY rather than null for that link.
     */
    public void put(String watchLink, String videoTitle, ProbeResult result) {
        if (!TextUtils.isEmpty(watchLink)) {
            if (!ProbeResult.isInvalid(result)) {
                if (!ObjectUtils.isEqual(videoTitle, result.meta.title)) {
                    result.meta.title = videoTitle;
                }
                result.meta.watchLink = watchLink;
                lruCache.put(watchLink, result);
            } else
                lruCache.put(watchLink, ProbeResult.EMPTY);
        }
    }

    public void remove(String watchLink) {
        if (!TextUtils.isEmpty(watchLink)) {
            lruCache.remove(watchLink);
        }
    }
}
