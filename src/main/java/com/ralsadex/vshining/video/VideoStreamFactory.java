/*
 * Maps a VideoSource to a site-specific stream getter, built new on every call. The factory holds
 * no state, so one shared instance serves all callers.
 */
package com.ralsadex.vshining.video;

import android.content.Context;

import com.ralsadex.vshining.video.dailymotion.DailyMotionStreamUriGetter;
import com.ralsadex.vshining.video.mofosex.MofosexStreamUriGetter;
import com.ralsadex.vshining.video.pornhost.PornhostStreamUriGetter;
import com.ralsadex.vshining.video.pornhub.PhStreamUriGetter;
import com.ralsadex.vshining.video.pornicom.PornicomStreamUriGetter;
import com.ralsadex.vshining.video.tube.TubeStreamUriGetter;
import com.ralsadex.vshining.video.vimeo.VimeoStreamUriGetter;
import com.ralsadex.vshining.video.vine.VineStreamUriGetter;
import com.ralsadex.vshining.video.xhamster.XhamsterStreamUriGetter;
import com.ralsadex.vshining.video.xnxx.XnxxStreamUriGetter;
import com.ralsadex.vshining.video.xvideos.XvideosStreamUriGetter;
import com.ralsadex.vshining.video.youporn.YoupornStreamUriGetter;
import com.ralsadex.vshining.video.youtube.YoutubeStreamUriGetter;

/**
 * Makes the stream getter of a source. A source without one throws IllegalArgumentException.
 */
public class VideoStreamFactory {
    private static final VideoStreamFactory INSTANCE = new VideoStreamFactory();

    public static VideoStreamFactory getInstance() {
        return INSTANCE;
    }

    public VideoStreamUriGetter createGetter(Context context, VideoSource source) {
        // A null source throws NullPointerException from the switch.
        switch (source) {
            // Each getter is built new with the caller's context, so a getter is never shared
            // between calls.
            case youtube: return new YoutubeStreamUriGetter(context);
            case dailymotion: return new DailyMotionStreamUriGetter(context);
            case vimeo: return new VimeoStreamUriGetter(context);
            case vine: return new VineStreamUriGetter(context);
            case xhamster: return new XhamsterStreamUriGetter(context);
            case pornhub: return new PhStreamUriGetter(context);
            case youporn: return new YoupornStreamUriGetter(context);
            case xnxx: return new XnxxStreamUriGetter(context);
            case mofosex: return new MofosexStreamUriGetter(context);
            case xvideos: return new XvideosStreamUriGetter(context);
            case tube8: return new TubeStreamUriGetter(context);
            case pornicom: return new PornicomStreamUriGetter(context);
            case pornhost: return new PornhostStreamUriGetter(context);
            // instagram, facebook, liveleak, funnyordie and unknown have no getter and land here,
            // as does any source added to the enum without a case.
            default: throw new IllegalArgumentException("no stream getter for " + source);
        }
    }
}
