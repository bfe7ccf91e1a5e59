/*
 * One downloadable stream of a Video: URL, mime type, extension, quality, codecs, dimensions and
 * bitrate. setMimeType derives the extension. setCodecs splits the codec string into video and
 * audio parts. Both then recompute avType. getKey hashes the owner's key plus these attributes
 * once and caches the result; equals, hashCode and the owner's duplicate check all rely on that
 * key. Duration values fall back to the owner's when this resource has none.
 */
package com.ralsadex.vshining.video;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.wink.Resource;
import com.briteria.framework.codec.StringEncoding;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.util.HexDigestUtils;

import java.io.UnsupportedEncodingException;

public class MediaResource implements Resource {
    public static final int AV_TYPE_OTHER = 0;
    public static final int AV_TYPE_ONLY_AUDIO = 1;
    public static final int AV_TYPE_ONLY_VIDEO = 2;
    public static final int AV_TYPE_ALL = 3;

    public static final int AV_FLAG_AUDIO = 1;
    public static final int AV_FLAG_VIDEO = 1 << 1;

    public int id;
    public String name;
    public String url;
    /**
     * Defaults to auto. It is part of the key and also drives the preference order in Video.
     */
    public VideoQuality quality = VideoQuality.auto;
    public String ext;
    public String key;

    public int avType;
    public String codec;
    public int bitrate;
    public int width;
    public int height;
    public int fps;

    public long sizeInBytes;

    String mimeType;
    String duration;
    /**
     * -1 means unset. getDurationSeconds then copies the owner's value.
     */
    int durationSeconds = -1;
    String localFilePath;

    Video owner;
    /**
     * videoCodec and audioCodec are filled only by setCodecs.
     */
    private String videoCodec;
    private String audioCodec;

    MediaResource() {
    }

    public MediaResource(Video owner) {
        this.owner = owner;
    }

    /**
     * The mime type is applied through setMimeType, so ext and avType are derived here too.
     */
    public MediaResource(Video owner, String mimeType, String mediaUrl) {
        this(owner);
        this.url = mediaUrl;
        setMimeType(mimeType);
    }

    /**
     * Requires a non-null owner. Empty text fields and zero numbers are skipped. For example,
     * quality hd720, ext "mp4", codec "avc1" and 1280x720 with fps and bitrate 0 produce owner key
     * + "_hd720_mp4_avc1_1280x720" before hashing. The raw string is used if UTF-8 encoding is
     * unavailable.
     */
    private String buildKey() {
        StringBuilder shared = new StringBuilder(owner.getKey());
        //quality: auto,small,medium, hd1080...
        shared.append("_").append(quality);
        if (!TextUtils.isEmpty(ext)) {
            shared.append("_").append(ext);
        } else if (!TextUtils.isEmpty(mimeType)) {
            shared.append("_").append(mimeType);
        }
        if (!TextUtils.isEmpty(name)) {
            shared.append("_").append(name);
        }
        if (!TextUtils.isEmpty(codec)) {
            shared.append("_").append(codec);
        }
        if (fps > 0) {
            shared.append("_").append(fps);
        }
        if (width > 0 && height > 0) {
            shared.append("_").append(width).append("x").append(height);
        }
        if (bitrate > 0) {
            shared.append("_").append(bitrate);
        }
        String key;
        try {
            key = HexDigestUtils.toHexDigest(StringEncoding.getBytes(shared.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            key = shared.toString();
        }
        return key;
    }

    /**
     * Does nothing while mimeType is empty. Audio mime gives 1. Video mime or m3u8/ts extension
     * gives 2, raised to 3 when no codec is known or an audio codec was parsed. "video/mp4" with
     * "avc1" stays 2; with "avc1, mp4a" it becomes 3.
     */
    void updateAvType() {
        int avType;
        if (!TextUtils.isEmpty(mimeType)) {
            avType = AV_TYPE_OTHER;
            if (onlyAudio()) {
                avType = AV_TYPE_ONLY_AUDIO;
            } else if (isVideo()) {
                avType = AV_TYPE_ONLY_VIDEO;
                if (TextUtils.isEmpty(codec) || !TextUtils.isEmpty(audioCodec)) {
                    avType = AV_TYPE_ALL;
                }
            }
            this.avType = avType;
        }
    }

    void setOwner(Video video) {
        owner = video;
    }

    void registerWithOwner() {
        // The owner skips it if an equal resource, by key, is already listed.
        getOwner().addDownload(this);
    }

    public boolean containAV() {
        // The same test updateAvType uses for AV_TYPE_ALL. No codec info is assumed to mean the
        // stream carries audio. mimeType must be non-null.
        return isVideo() && (TextUtils.isEmpty(codec) || !TextUtils.isEmpty(audioCodec));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        MediaResource that = (MediaResource) obj;
        // Ids decide only when both are positive. An unsaved resource with id 0 matches a saved
        // one by key alone.
        if (id > 0 && that.id > 0 && id != that.id) {
            return false;
        }

        return getKey().equals(that.getKey());
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getDuration() {
        String duration = this.duration;
        // Falls back to the owner's text only when this resource has none.
        return TextUtils.isEmpty(duration) ? owner.duration : duration;
    }

    public int getDurationSeconds() {
        if (durationSeconds == -1) {
            // Copies the owner's seconds on first use and caches them, even if the owner's value
            // is 0.
            durationSeconds = owner.durationSeconds;
        }
        return durationSeconds;
    }

    @Override
    public String getKey() {
        if (key == null) {
            // Computed on first read and cached. Fields changed later do not alter the key, so set
            // all attributes before equals, hashCode or an owner's duplicate check run.
            key = buildKey();
        }
        return key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Video getOwner() {
        return owner;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    @Override
    public String getTitle() {
        return owner.getTitle();
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    @Override
    public int hashCode() {
        // The key alone, since equals lets an unsaved resource (id 0) equal a saved one.
        return getKey().hashCode();
    }

    public boolean isMP4() {
        return "video/mp4".equals(mimeType);
    }

    public boolean isStreamedVideo() {
        return "m3u8".equals(ext) || "ts".equals(ext);
    }

    public boolean isVideo() {
        // Requires a non-null mimeType, because startsWith is called on it.
        return mimeType.startsWith("video/") || isStreamedVideo();
    }

    public boolean onlyAudio() {
        return mimeType.startsWith("audio/");
    }

    public void setCodecs(String codecs) {
        if (!TextUtils.isEmpty(codecs)) {
            this.codec = codecs;
            // Splits at the first ", ". For example, "avc1.4d401f, mp4a.40.2" gives video
            // "avc1.4d401f" and audio "mp4a.40.2". A single name goes to video or audio depending
            // on isVideo. An index of 0 is treated as a single name.
            int idx = codecs.indexOf(", ");
            if (idx > 0) {
                videoCodec = codecs.substring(0, idx);
                audioCodec = codecs.substring(idx + 2);
            } else {
                if (isVideo()) {
                    videoCodec = codecs;
                } else {
                    audioCodec = codecs;
                }
            }
            updateAvType();
        }

    }

    public void setDurationSeconds(int seconds) {
        if (durationSeconds != seconds) {
            durationSeconds = seconds;
            // A zero or negative value updates the seconds but keeps the previous duration text.
            duration = (seconds > 0 ? DurationUtils.formatDuration(seconds) : duration);
        }
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        // An extension that is already set is kept. Otherwise the app's MimeTypes table is tried
        // first, then Android's MimeTypeMap.
        if (!TextUtils.isEmpty(mimeType) && TextUtils.isEmpty(ext)) {
            this.ext = MimeTypes.getExtension(mimeType);
            if (TextUtils.isEmpty(this.ext)) {
                this.ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            if (TextUtils.isEmpty(this.ext)) {
                AppLogger.error("MediaResource", "cannot find ext for mime %s", mimeType);
            }
        }
        updateAvType();
    }

    public void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    @Override
    public String toString() {
        return "MediaResource{"
            + "name='" + name + '\''
            + ", ext='" + ext + '\''
            + ", mimeType='" + mimeType + '\''
            + ", url='" + url + '\''
            + ", quality=" + quality
            + ", codec='" + codec + '\''
            + ", fps=" + fps
            + '}';
    }

}
