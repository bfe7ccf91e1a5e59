/*
 * Holds what is known about a video before it is fully built: source, title, watch link, vid and
 * resource info URL, or a Video that is already built. toVideo turns a meta into a Video, and the
 * shared EMPTY instance stands for no meta.
 */
package com.ralsadex.vshining.video;

/**
 * Simple meta of video.
 *
 */
public class VideoMeta {

    public static final VideoMeta EMPTY = new VideoMeta(null, null);

    public final VideoSource source;

    public String title;
    public String watchLink;
    public String vid;
    public String resInfoUrl;
    public Video video;

    public VideoMeta(VideoSource source) {
        this.source = source;
    }

    public VideoMeta(String title, String watchLink) {
        this.title = title;
        this.watchLink = watchLink;
        // Here the source is guessed from the watch link, while the other constructor takes it
        // directly.
        this.source = VideoSource.guessSourceFromURL(watchLink);
    }

    public static boolean isNullOrEmpty(VideoMeta meta) {
        return meta == null || meta.isEmpty();
    }

    /**
     * If a video is attached, it is returned and the other fields are ignored. Otherwise a new
     * Video is built for the source, with vid, watchLink, title and resInfoUrl copied. Null or
     * EMPTY input throws IllegalArgumentException.
     */
    public static Video toVideo(VideoMeta meta) {
        if (isNullOrEmpty(meta)) {
            throw new IllegalArgumentException("empty meta!!");
        }
        Video video = meta.video;
        if (video == null) {
            video = new Video(meta.source);
            video.vid = meta.vid;
            video.watchLink = meta.watchLink;
            video.title = meta.title;
            video.resInfoUrl = meta.resInfoUrl;
        }

        return video;
    }

    public boolean isEmpty() {
        // This is an identity check, so a separate meta with a null title and link equals EMPTY
        // but is not empty.
        return EMPTY == this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VideoMeta videoMeta = (VideoMeta) o;

        // Equality and hashCode use only title and watchLink, so metas that differ only in source,
        // vid or video compare equal.
        if (title != null ? !title.equals(videoMeta.title) : videoMeta.title != null) {
            return false;
        }
        return watchLink != null ? watchLink.equals(videoMeta.watchLink) : videoMeta.watchLink == null;

    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (watchLink != null ? watchLink.hashCode() : 0);
        return result;
    }
}
