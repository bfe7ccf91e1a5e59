/*
 * Supplies Glide's global settings when Glide builds itself. It sets the view tag id Glide uses,
 * and places the disk cache in a "glide" folder under the image download directory with a size
 * limit of Integer.MAX_VALUE bytes. It also makes Glide use ImageLoader's singleton memory cache
 * and bitmap pool, each sized to a quarter of the heap.
 */
package com.ralsadex.vshining.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.ralsadex.base.utils.DirType;
import com.ralsadex.base.utils.DownloadDirUtils;

import gotube.video.downloader.lite.R;

public class GlideGlobalConfig implements GlideModule {
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Set global default tag id for view
        ViewTarget.setTagId(R.id.glide_tag);

        String glideCacheDir = DownloadDirUtils.getDirectory(DirType.image).getAbsolutePath();
        builder.setDiskCache(new DiskLruCacheFactory(glideCacheDir, "glide", Integer.MAX_VALUE));
        builder.setMemoryCache(ImageLoader.getInstance().memoryCache);
        builder.setBitmapPool(ImageLoader.getInstance().bitmapPool);
    }
}
