/*
 * Mutable holder for one share target and the content it carries; callers set its public fields
 * directly.
 */
package com.ralsadex.vshining.share;

import android.content.pm.ResolveInfo;

import com.ralsadex.vshining.video.Video;

public class ShareItem {
    public ResolveInfo resolveInfo;
    public String text;
    public Video video;
    public String filePath;
    public int rank;
    public ShareType type;
}
