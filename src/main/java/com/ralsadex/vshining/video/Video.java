/*
 * A video found on a VideoSource: its metadata, its available MediaResources, a download list
 * without duplicates, and a cached preferred resource. addResource makes this video the resource's
 * owner. preferResource picks the best resource for the device's screen width with
 * MediaResourceComparator and keeps that choice. getUrl then returns the chosen resource's URL.
 * Identity comes from vid, watchLink and source, and getKey, formed from source name and vid,
 * seeds each resource's key.
 */
package com.ralsadex.vshining.video;

import android.content.Context;
import android.graphics.Point;

import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.wink.Resource;
import com.ralsadex.wink.util.ObjectUtils;
import com.briteria.framework.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Video implements Resource {
    private VideoSource source;
    public int id;
    public String vid;
    public String title;
    public String watchLink;
    public String resInfoUrl;
    public String thumbnailUrl;
    public List<MediaResource> resources;
    /**
     * Holds no two entries that are equal by MediaResource key.
     */
    public List<MediaResource> downloades;
    public MediaResource preferred;

    public String duration;
    public int durationSeconds;
    public String announcer;
    public String publishTime;

    Video() {
    }

    public Video(VideoSource source) {
        setSource(source);
    }

    private void addDownloadUnique(MediaResource mediaResource) {
        if (downloades == null) {
            downloades = new ArrayList<>();
        }
        // contains uses MediaResource.equals, so a resource with the same key, or the same
        // positive id and key, is not added twice.
        if (!downloades.contains(mediaResource)) {
            downloades.add(mediaResource);
        }
    }

    void addDownload(MediaResource mediaResource) {
        addDownloadUnique(mediaResource);
    }

    void setSource(VideoSource source) {
        this.source = source;
    }

    public void addResource(MediaResource mediaResource) {
        // Rejects a null resource before setting itself as owner.
        ObjectUtils.checkNotNull(mediaResource, "should add valid res");
        mediaResource.setOwner(this);
        if (resources == null) {
            resources = new ArrayList<>();
        }
        resources.add(mediaResource);
    }

    public Video cloneSelf() {
        Video copy = new Video();
        // The new copy starts empty, so its resources list remains null.
        copyTo(copy);
        return copy;
    }

    /**
     * Copies metadata and the preferred reference but not resources. downloades gets a new list
     * holding the same MediaResource objects, whose owner stays this video.
     */
    public void copyTo(Video copy) {
        if (this == copy) {
            return;
        }
        copy.id = id;

        copy.vid = vid;
        copy.title = title;
        copy.watchLink = watchLink;
        copy.resInfoUrl = resInfoUrl;
        copy.thumbnailUrl = thumbnailUrl;

        copy.source = source;

        copy.duration = duration;
        copy.durationSeconds = durationSeconds;
        copy.announcer = announcer;
        copy.publishTime = publishTime;
        copy.preferred = preferred;
        if (downloades != null) {
            copy.downloades = new ArrayList<>(downloades);
        }
    }

    public void copyTo(Object object) {
        copyTo((Video) object);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Video that = (Video) obj;

        if (vid != null ? !vid.equals(that.vid) : that.vid != null) {
            return false;
        }
        if (watchLink != null ? !watchLink.equals(that.watchLink) : that.watchLink != null) {
            return false;
        }
        // Sources are compared by reference, as for enum constants.
        return source == that.source;

    }

    @Override
    public String getKey() {
        // The source's constant name, "_" and vid. A null vid yields the text "null". source must
        // be set.
        return source.name() + "_" + vid;
    }

    public VideoSource getSource() {
        return source;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        // Null until preferResource has chosen a resource.
        return preferred != null ? preferred.url : null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal videos hash equally.
        int result = vid != null ? vid.hashCode() : 0;
        result = 31 * result + (watchLink != null ? watchLink.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }

    public MediaResource preferResource(Context context) {
        MediaResource preferred;
        // Once chosen, the resource is reused. Resources added later or a new screen size do not
        // change it.
        if (this.preferred != null) {
            preferred = this.preferred;
        } else if (ListUtils.isEmpty(resources)) {
            preferred = null;
        } else {
            Point size = VersionUtils.getScreenSize(context);
            // Only the screen width sets the target quality.
            VideoQuality quality = VideoQuality.preferQualityForScreen(size.x, size.y);
            MediaResourceComparator comparator = new MediaResourceComparator(source, quality);
            // The comparator sorts preferred resources first, so min returns the most preferred.
            preferred = Collections.min(resources, comparator);
            this.preferred = preferred;
        }
        return preferred;
    }

    @Override
    public String toString() {
        return "Video{"
            + "duration='" + duration + '\''
            + ", durationSeconds=" + durationSeconds
            + ", resInfoUrl='" + resInfoUrl + '\''
            + ", source=" + source
            + ", thumbnailUrl='" + thumbnailUrl + '\''
            + ", title='" + title + '\''
            + ", vid='" + vid + '\''
            + ", watchLink='" + watchLink + '\''
            + '}';
    }

    /**
     * A negative result means left is preferred. Video beats non-video. Among videos, one with
     * audio beats one without, then MP4 beats other containers, then quality decides. Groups
     * lacking these traits are ordered by codec name first, then by quality.
     */
    private static class MediaResourceComparator implements Comparator<MediaResource> {
        final VideoSource videoSite;
        final VideoQuality videoQuality;

        public MediaResourceComparator(VideoSource site, VideoQuality quality) {
            videoSite = site;
            videoQuality = quality;
        }

        private int compareQuality(VideoQuality left, VideoQuality right) {
            // Without a target match, higher enum positions win, so hd1080 beats hd720 and auto
            // ranks last.
            int result = right.compareTo(left);
            if (result != 0) {
                // prefer preferred quality
                if (left.equals(videoQuality)) {
                    result = -1;
                } else if (right.equals(videoQuality)) {
                    result = 1;
                }
            }
            return result;
        }

        private int compareByCodecThenQuality(MediaResource left, MediaResource right) {
            // Codec names are compared case-insensitively before quality. An alphabetically
            // earlier codec wins even at lower quality.
            int result = ObjectUtils.compare(left.codec, right.codec, String.CASE_INSENSITIVE_ORDER);
            if (result == 0) {
                result = compareQuality(left.getQuality(), right.getQuality());
            }
            return result;
        }

        public int compareResources(MediaResource left, MediaResource right) {
            int result;
            boolean leftVideo = left.isVideo();
            if (leftVideo != right.isVideo()) {
                result = leftVideo ? -1 : 1;
                return result;
            }
            if (!leftVideo) {
                // neither is video
                result = compareByCodecThenQuality(left, right);
                return result;
            }
            // both video
            boolean leftAv = left.containAV();
            if (leftAv != right.containAV()) {
                result = leftAv ? -1 : 1;
                return result;
            }
            if (!leftAv) {
                // both video without audio
                result = compareByCodecThenQuality(left, right);
                return result;
            }
            boolean leftMP4 = left.isMP4();
            if (leftMP4 != right.isMP4()) {
                result = leftMP4 ? -1 : 1;
                return result;
            }
            return compareQuality(left.getQuality(), right.getQuality());
        }

        @Override
        public int compare(MediaResource left, MediaResource right) {
            return compareResources(left, right);
        }
    }
}
