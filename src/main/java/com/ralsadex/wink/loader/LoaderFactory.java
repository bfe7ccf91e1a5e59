package com.ralsadex.wink.loader;

import android.content.Context;

/**
 * Factory interface used to create new {@link ResourceLoader}s.
 */
public interface LoaderFactory<T, Y> {

    /**
     * Creates a new {@link ResourceLoader} instance.
     *
     * @return New {@link ResourceLoader} instance.
     */
    ResourceLoader<T, Y> create(Context context, LoaderRegistry loaderRegistry);
}
