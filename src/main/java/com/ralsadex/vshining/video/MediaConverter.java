/*
 * Acts as the media loader made by its Factory. getFile chooses the target path, and the store's
 * write makes the folder, checks free space and records that path on the resource before any bytes
 * are written. The folder setting is read on every call, so a change applies to the next file.
 */
package com.ralsadex.vshining.video;

import android.content.Context;
import android.text.TextUtils;

import com.briteria.framework.util.PreferenceStore;
import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.DirType;
import com.ralsadex.wink.loader.LoaderFactory;
import com.ralsadex.wink.loader.LoaderRegistry;
import com.ralsadex.wink.loader.ResourceLoader;
import com.ralsadex.wink.loader.ResourceStore;

import java.io.File;

/**
 * Turns a media resource into its local file, in the folder chosen in the settings
 * ("download_path"), else in the app's video directory.
 */
public class MediaConverter implements ResourceLoader<MediaResource, String> {
    private final Context context;

    private MediaConverter(Context context) {
        this.context = context;
    }

    @Override
    public ResourceStore<MediaResource> load(MediaResource resource) {
        return new ResourceStore<MediaResource>() {
            /**
             * Makes the folder and claims the file: 0, or 4099 when the known size does not fit,
             * or -4 when the folder cannot be made. force starts the file anew.
             */
            @Override
            public int write(MediaResource resource, boolean force) {
                // Uses the same key and path rule as getFile, so the recorded path matches what
                // getFile gives later for this resource.
                File file = getFile(resource, getKey(resource));
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return -4;
                }
                // Compares against the usable space on the folder's volume; a size of 0 always
                // passes.
                if (resource.sizeInBytes > dir.getUsableSpace()) {
                    return 4099;
                }
                if (force) {
                    // A failed delete is ignored, and the path is recorded all the same.
                    file.delete();
                }
                resource.localFilePath = file.getAbsolutePath();
                return 0;
            }

            @Override
            public void flush() {
                // write works on the file system directly; nothing is held back.
            }
        };
    }

    /**
     * The title plus the start of the key, so that two streams of one video get two files.
     */
    @Override
    public File getFile(MediaResource resource, String key) {
        String path = PreferenceStore.getString(context, "download_path");
        File dir = TextUtils.isEmpty(path) ? StorageHelper.getDirectory(DirType.video) : new File(path);
        String title = TextUtils.isEmpty(resource.getTitle()) ? "video" : resource.getTitle();
        // Characters not allowed in file names become '_', and at most 8 key characters are used,
        // e.g. title "a/b", key "abcdef123456" and ext "mp4" give "a_b_abcdef12.mp4".
        String name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + key.substring(0, Math.min(8, key.length()));
        if (!TextUtils.isEmpty(resource.ext)) {
            name += "." + resource.ext;
        }
        return new File(dir, name);
    }

    @Override
    public String getKey(MediaResource resource) {
        return resource.getKey();
    }

    public static class Factory implements LoaderFactory<MediaResource, String> {

        @Override
        public ResourceLoader<MediaResource, String> create(Context context, LoaderRegistry loaderRegistry) {
            return new MediaConverter(context);
        }
    }
}
