/*
 * Fixed tables of the video sources the app lists, plus lookups over them. indexOfSource maps a
 * source to its position in listedSources, and that position is also its index into SITE_ICONS.
 * isPreferredSource is true for the youtube entries. isSupportedSource is true for every other
 * listed source.
 */
package com.ralsadex.vshining.video;

import gotube.video.downloader.lite.R;

public class VideoSourceUtil {

    /**
     * This array has seventeen entries. Any reordering or insertion here must be mirrored in
     * SITE_ICONS, and DEFAULT_SOURCES must remain a prefix of it.
     */
    public static final VideoSource[] listedSources = {VideoSource.youtube, VideoSource.dailymotion,
            VideoSource.instagram, VideoSource.facebook, VideoSource.vimeo, VideoSource.liveleak,
            VideoSource.funnyordie, VideoSource.vine, VideoSource.xhamster, VideoSource.pornhub,
            VideoSource.youporn, VideoSource.xnxx, VideoSource.mofosex, VideoSource.xvideos, VideoSource.tube8,
            VideoSource.pornicom, VideoSource.pornhost};

    public static final VideoSource[] youtubeSources = {VideoSource.youtube};
    /**
     * Site icons, at the same positions as listedSources.
     */
    public static final int[] SITE_ICONS = {R.drawable.ic_site_youtube, R.drawable.ic_site_dailymotion,
            R.drawable.ic_site_instagram, R.drawable.ic_site_facebook, R.drawable.ic_site_vimeo,
            R.drawable.ic_site_liveleak, R.drawable.ic_site_funnyordie, R.drawable.ic_site_vine,
            R.drawable.ic_site_xhamster, R.drawable.ic_site_pornhub, R.drawable.ic_site_youporn,
            R.drawable.ic_site_xnxx, R.drawable.ic_site_mofosex, R.drawable.ic_site_xvideos, R.drawable.ic_site_tube8,
            R.drawable.ic_site_pornicom, R.drawable.ic_site_pornhost};
    /**
     * Default sites; a prefix of listedSources, so each one's icon is SITE_ICONS at its position.
     */
    public static final VideoSource[] DEFAULT_SOURCES = {VideoSource.youtube, VideoSource.dailymotion,
            VideoSource.instagram, VideoSource.facebook, VideoSource.vimeo, VideoSource.liveleak,
            VideoSource.funnyordie, VideoSource.vine};
    /**
     * Holds the same eight sources, in the same order, as DEFAULT_SOURCES.
     */
    public static final VideoSource[] popularSources = {VideoSource.youtube, VideoSource.dailymotion,
            VideoSource.instagram, VideoSource.facebook, VideoSource.vimeo, VideoSource.liveleak,
            VideoSource.funnyordie, VideoSource.vine};

    /**
     * A linear search returns the first matching position, or -1 when the source is absent. Null
     * also gives -1, because equals on an enum constant never matches null. For example, vimeo
     * returns 4, so its icon is SITE_ICONS[4].
     */
    public static int indexOfSource(VideoSource source) {
        int index = -1;
        if (listedSources.length != 0) {
            for (int i = 0; i < listedSources.length; i++) {
                VideoSource candidate = listedSources[i];
                if (candidate.equals(source)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * For example, dailymotion gives true. Youtube gives false because it is checked against
     * youtubeSources first. Any source outside listedSources also gives false.
     */
    public static boolean isSupportedSource(final VideoSource source) {
        if (source == null || source.equals(VideoSource.unknown)) {
            return false;
        }


        boolean supported = false;
        // youtube sources are excluded
        for (VideoSource videoSource : youtubeSources) {
            if (videoSource.equals(source)) {
                return false;
            }
        }

        if (!supported) {
            for (VideoSource videoSource : listedSources) {
                if (videoSource.equals(source)) {
                    supported = true;
                    break;
                }
            }
        }

        return supported;
    }

    /**
     * This is true only for sources in youtubeSources, which holds just youtube. Null, unknown or
     * an empty youtubeSources give false.
     */
    public static boolean isPreferredSource(final VideoSource source) {
        if (VideoSourceUtil.youtubeSources.length == 0 || source == null || VideoSource.unknown.equals(source)) {
            return false;
        }

        boolean preferred = false;
        for (VideoSource videoSource : youtubeSources) {
            if (videoSource.equals(source)) {
                preferred = true;
                break;
            }
        }
        return preferred;
    }
}
