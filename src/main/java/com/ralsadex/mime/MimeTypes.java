/*
 * Maps MIME types to file extensions and back, using two lookup tables loaded from the assets
 * mime2ext.json and ext2mime.json. The tables are filled once, when the first lookup creates the
 * shared instance. Each asset is a flat JSON array of alternating key and value strings. Loading
 * needs the DownloadDirUtils instance to exist already, since its context is used to read the
 * assets.
 */
package com.ralsadex.mime;

import android.text.TextUtils;

import com.ralsadex.base.utils.AssetUtils;
import com.ralsadex.base.utils.DownloadDirUtils;
import com.ralsadex.wink.util.Singleton;
import com.briteria.framework.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MimeTypes {
    private static final Singleton<MimeTypes> instanceHolder =
            new Singleton<MimeTypes>() {
                @Override
                protected MimeTypes create() {
                    MimeTypes instance = new MimeTypes();
                    instance.loadMimeToExt();
                    instance.loadExtToMime();
                    return instance;
                }
            };

    private final Map<String, String> mimeToExt = new HashMap<>();
    private final Map<String, String> extToMime = new HashMap<>();

    private MimeTypes() {
    }

    public static MimeTypes getInstance() {
        return MimeTypes.instanceHolder.get();
    }

    public static String getExtension(String mimeType) {
        return getInstance().findExtension(mimeType);
    }

    public static String getMimeType(String ext)
    {
        return getInstance().findMimeType(ext);
    }

    private void loadMimeToExt() {
        try {
            String json = AssetUtils.readText(DownloadDirUtils.getInstance().getContext(), "mime2ext.json","utf-8");
            if(!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                if (0 != array.length()) {
                    // Pairs are read two at a time, so an odd-length array drops its last string:
                    // 5 strings give 2 pairs.
                    int count = array.length() / 2;
                    for (int i = 0; i < count; ++i) {
                        String mime = array.getString(i * 2);
                        String ext = array.getString(i * 2 + 1);
                        this.mimeToExt.put(mime, ext);
                    }
                }
            }

        } catch (Exception e) {
            // Any read or parse failure is only logged, leaving the table with whatever pairs were
            // added before it.
            AppLogger.error(e);
        }
    }

    private String findExtension(String mimeType) {
        if (mimeType == null) {
            throw new IllegalArgumentException("mimeType should not null");
        }

        // An empty type maps to an empty string, and an unknown type returns null.
        if ("".equals(mimeType)) {
            return "";
        }

        // Only the lookup is lowercased, so table keys must be lowercase to be found.
        String ext = this.mimeToExt.get(mimeType.toLowerCase());
        if (ext != null && ext.startsWith(".")) {   // strip the leading '.'
            return ext.substring(1);
        }
        return ext;
    }


    private void loadExtToMime()
    {
        try {
            String json = AssetUtils.readText(DownloadDirUtils.getInstance().getContext(), "ext2mime.json", "utf-8");
            if(!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                if (0 != array.length()) {
                    int count = array.length() / 2;
                    for (int i = 0; i < count; ++i) {
                        String ext = array.getString(i * 2);
                        String mime = array.getString(i * 2 + 1);
                        this.extToMime.put(ext, mime);
                    }
                }
            }

        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    private String findMimeType(String ext)
    {
        // A null or empty extension maps to the wildcard type.
        if(TextUtils.isEmpty(ext))
        {
            return "*/*";
        }
        // Keys are expected with a leading dot, so "MP4" is looked up as ".mp4"; unknown
        // extensions give null.
        if (!ext.startsWith("."))
        {
            ext = "." + ext;
        }
        return this.extToMime.get(ext.toLowerCase());
    }
}
