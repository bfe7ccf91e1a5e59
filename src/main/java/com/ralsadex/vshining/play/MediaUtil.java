/*
 * Decides how to play a downloaded file. playDownload checks the file on disk against its
 * DownloadInfo, then sends audio-only resources to an external app through ACTION_VIEW. Video goes
 * to the in-app VideoPlayer when isSupported accepts its MIME type or extension, and to an
 * external app otherwise. isSupported reads the hidden android.media.MediaFile through reflection:
 * getVideoFormats keeps the extension-map entries whose file type is video, and when that yields
 * nothing it asks MediaFile.isVideoMimeType; any reflection failure makes isSupported return
 * false.
 */
package com.ralsadex.vshining.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.common.reflect.ReflectUtils;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaUtil {

    @SuppressLint("StringFormatInvalid")
    static void openWithSystemApp(Context context, Uri data, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, mimeType);
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the viewer; if
            // startActivity throws, for example because no app handles the type, a toast naming
            // the MIME type is shown instead.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            AppLogger.logException(e);
            ToastHelper.showToastText(context, context.getString(R.string.toast_not_support, mimeType), true);
        }
    }

    /**
     * Throws IllegalArgumentException for an empty path, FileNotFoundException for a missing file
     * and IOException for a size mismatch. For example, a 1000-byte file recorded as 1200
     * downloaded bytes is rejected, so callers must handle all three before anything plays.
     */
    public static void playDownload(Context context, DownloadInfo data) throws IOException {
        // check media file exists in file system
        // 1. local file path is empty
        // 2. local file not exists
        if (TextUtils.isEmpty(data.getLocalFilePath())) {
            throw new IllegalArgumentException("param data invalid, local file path is empty");
        }
        File mediaFile = new File(data.getLocalFilePath());
        if (!mediaFile.exists()) {
            throw new FileNotFoundException("media file " + data.getLocalFilePath() + " not exists!");
        }
        // 3. media file is empty or its size differs from the downloaded size
        if (mediaFile.length() == 0 || mediaFile.length() != data.getDownloadedSizeInBytes()) {
            throw new IOException("media file " + data.getLocalFilePath() + " length not match!");
        }

        // The cast assumes the download's resource is a MediaResource, otherwise a
        // ClassCastException is thrown.
        MediaResource resource = (MediaResource) data.getResource();
        String mimeType = resource.getMimeType();
        String ext = resource.ext;

        if (resource.onlyAudio()) {
            // only audio
            AppLogger.error("MediaUtil", "only audio [ext=%s, mime=%s], switch to system play", ext, mimeType);
            openWithSystemApp(context, Uri.fromFile(mediaFile), mimeType);
        } else {
            // isSupported repeats the reflective lookup on every call; it is not cached.
            if (isSupported(mimeType, ext)) {
                AppLogger.error("MediaUtil", "default video player support codec: [ext=%s, mime=%s]", ext, mimeType);
                // try default video player
                Intent intent = new Intent(context, VideoPlayer.class);
                // VideoPlayer.onCreate reads the "path" and "title" extras, and it reuses the data
                // and type set on the next lines when it hands off to an external app after a
                // playback error.
                intent.putExtra("path", data.getLocalFilePath());
                intent.putExtra("title", data.getTitle());
                intent.setDataAndType(Uri.fromFile(mediaFile), mimeType);
                context.startActivity(intent);
            } else {
                AppLogger.error("MediaUtil", "default video player not support codec: [ext=%s, mime=%s]", ext, mimeType);
                // default video player not support, try system play
                openWithSystemApp(context, Uri.fromFile(mediaFile), mimeType);
            }
        }
    }

    static class VideoFormat {
        final String mimeType;
        final String extension;

        VideoFormat(String mimeType, String extension) {
            this.mimeType = mimeType;
            this.extension = extension;
        }
    }

    public static List<VideoFormat> getVideoFormats() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, InvocationTargetException {
        // ClassNotFoundException propagates to the caller if the platform has no such class.
        Class mediaFileClass = Class.forName("android.media.MediaFile");
        //get the extension to file type map
        Map fileTypeMap = (Map) ReflectUtils.getStaticField(mediaFileClass, "sFileTypeMap");
        List<VideoFormat> videos = new ArrayList<>();
        // The map is raw, so each entry is cast unchecked, with the key taken as the extension
        // string.
        for (Object obj : fileTypeMap.entrySet()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) obj;
            String extension = entry.getKey();
            Object fileTypeInfo = entry.getValue();
            //get video content type
            int type = (int) ReflectUtils.getField(fileTypeInfo, "fileType");
            //filter video
            if (isVideoFileType(mediaFileClass, type)) {
                String mimeType = (String) ReflectUtils.getField(fileTypeInfo, "mimeType");
                AppLogger.info("MediaUtil", "video extension: %s, type: %d, mimeType: %s", extension, type, mimeType);
                // Both values are lowercased, and isSupported compares with equals, so its inputs
                // only match when they are lowercase too.
                videos.add(new VideoFormat(mimeType.toLowerCase(), extension.toLowerCase()));
            }
        }
        return videos;
    }

    private static boolean isVideoFileType(Class clazz, int type) throws IllegalAccessException,
            NoSuchFieldException, InvocationTargetException {
        boolean isVideo;
        try {
            // Prefers the platform's own check, and a missing method falls back to comparing
            // against the type range fields.
            isVideo = (boolean) ReflectUtils.invokeStaticMethod(clazz, "isVideoFileType", type);
        } catch (NoSuchMethodException e) {
            //fall back to the video file type range constants
            isVideo = isVideoTypeInRange(clazz, type);
        }
        return isVideo;
    }

    public static boolean isSupported(final String mimeType, final String ext) {
        try {
            List<VideoFormat> formats = MediaUtil.getVideoFormats();
            if (!ListUtils.isEmpty(formats)) {
                for (VideoFormat format : formats) {
                    // A match on either the MIME type or the extension is enough, so an entry with
                    // a matching extension but a different MIME type still counts.
                    if (format.mimeType.equals(mimeType)) {
                        return true;
                    }
                    if (format.extension.equals(ext)) {
                        return true;
                    }
                }
            } else {
                // Newer platforms leave sFileTypeMap empty and tell video types by MIME type.
                return (boolean) ReflectUtils.invokeStaticMethod(Class.forName("android.media.MediaFile"), "isVideoMimeType", mimeType);
            }
        } catch (Exception e) {
            // Any reflection failure lands here and reports unsupported, which makes playDownload
            // fall back to the system app.
            AppLogger.logException(e);
        }
        return false;
    }

    private static boolean isVideoTypeInRange(Class mediaFileClass, int type) throws IllegalAccessException, NoSuchFieldException {
        boolean isVideo;
        int first = (int) ReflectUtils.getStaticField(mediaFileClass, "FIRST_VIDEO_FILE_TYPE");
        int last = (int) ReflectUtils.getStaticField(mediaFileClass, "LAST_VIDEO_FILE_TYPE");
        // The second range is optional: with ranges 10..20 and 40..45, type 42 counts as video,
        // but if the *2 fields are missing only 10..20 is checked and 42 is not video.
        try {
            int first2 = (int) ReflectUtils.getStaticField(mediaFileClass, "FIRST_VIDEO_FILE_TYPE2");
            int last2 = (int) ReflectUtils.getStaticField(mediaFileClass, "LAST_VIDEO_FILE_TYPE2");
            isVideo = type >= first && type <= last
                    || type >= first2 && type <= last2;
        } catch (Exception e) {
            AppLogger.logException(e);
            isVideo = type >= first && type <= last;
        }
        return isVideo;
    }
}
