/*
 * Singleton that owns Glide's memory cache and bitmap pool and offers helpers for loading images.
 * The instance is created lazily through the holder class on the first getInstance call, which
 * GlideGlobalConfig also triggers when it reads the two fields. loadBitmap fetches a bitmap while
 * the caller waits, and displayImage binds a URL to an ImageView through buildRequest.
 */
package com.ralsadex.vshining.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.briteria.framework.log.AppLogger;

import gotube.video.downloader.lite.R;

import java.util.concurrent.ExecutionException;

public class ImageLoader {

	/**
	 * The maximum heap is cast to int. For example, a 256MB heap gives 268435456 bytes and
	 * maxCacheSize 67108864 (64MB), and the cache and pool each get that much.
	 */
	private static final int maxHeapSize = (int)Runtime.getRuntime().maxMemory();
	public static final int maxCacheSize = maxHeapSize / 4;

	final LruResourceCache memoryCache;
	final LruBitmapPool bitmapPool;

	private static class InstanceHolder {
	 private static ImageLoader INSTANCE = new ImageLoader();
    }

	public static ImageLoader getInstance() {
	 return InstanceHolder.INSTANCE;
    }

	private ImageLoader(){
		AppLogger.debug("GlideGlobalConfig", "max heap size: %dMB, max cache size: %dMB", (maxHeapSize >>20), (maxCacheSize >>20));
		memoryCache = new LoggingMemoryCache(maxCacheSize);
		bitmapPool = new LruBitmapPool(maxCacheSize);
	}

	/**
	 * Waits on the calling thread until the image is decoded at width by height. It returns null
	 * for an empty URL and throws InterruptedException or ExecutionException if the load is
	 * interrupted or fails.
	 */
	public Bitmap loadBitmap(Context context, String url, int width, int height) throws InterruptedException, ExecutionException {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		return Glide.with(context)
				.load(url)
				.asBitmap()
				.into(width, height)
				.get();
	}

	public void displayImage(Context context, String url, int scaleType, int placeholderId, ImageView target) {
		// The request is skipped when the context is null or its activity is gone, so nothing is
		// loaded into a dead screen.
		if (isContextAlive(context)) {
			buildRequest(context, url, scaleType, placeholderId).crossFade().into(target);
		}
	}

	public void displayThumbnail(Context context, String url, int placeholderId, ImageView target) {
		// scaleType 1 selects centerCrop in buildRequest.
		displayImage(context, url, 1, R.drawable.ic_video_thumb, target);
	}

	public void displayVideoThumb(Context context, String url, ImageView target) {
		displayImage(context, url, 1, R.drawable.ic_video_thumb, target);
	}

    /**
     * A null context gives false, and any non-Activity context gives true. For an activity, API 17
     * and later checks isDestroyed, while older versions check isFinishing.
     */
    public boolean isContextAlive(Context context) {
    	boolean isAlive=context != null;
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)  {
				isAlive = !activity.isDestroyed();
			} else {
				isAlive = !activity.isFinishing();
			}
		}

		return isAlive;
	}

	/**
	 * DiskCacheStrategy.ALL caches both the source and the transformed image. A placeholderId of
	 * zero or less adds no placeholder. scaleType 1 gives centerCrop, 2 gives fitCenter, and any
	 * other value keeps Glide's default.
	 */
	public DrawableRequestBuilder buildRequest(Context context, String url, int scaleType, int placeholderId) {
		DrawableRequestBuilder request = Glide.with(context)
				.load(url)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		if (placeholderId > 0) {
			request = request.placeholder(placeholderId);
		}
		switch (scaleType) {
			case 1:
				request = request.centerCrop();
				break;
			case 2:
				request = request.fitCenter();
				break;
		}

		return request;
	}

	/**
	 * Memory cache that logs each eviction. Sizes are shifted right by 20 to show whole megabytes,
	 * so an entry under 1MB is logged as 0MB.
	 */
	private static class LoggingMemoryCache extends LruResourceCache {
	 public LoggingMemoryCache(int size) {
		 super(size);
	 }

		@Override
		protected void onItemEvicted(Key key, Resource<?> value) {
			Object bitmap = value.get();
			int size = value.getSize();
		    int currentSize = getCurrentSize();
			AppLogger.debug("GlideGlobalConfig", "onResourceRemoved %s, size: %dMB, cache: %dMB", bitmap, (size >> 20), (currentSize >> 20));
		    // Calling super keeps the base behaviour, so the evicted resource still reaches the
		    // cache's removal listener.
		    super.onItemEvicted(key, value);
		}
	}

}
