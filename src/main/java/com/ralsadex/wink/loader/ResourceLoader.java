package com.ralsadex.wink.loader;

import java.io.File;

/**
 * In charge of translating between Models and Resources.
 */
public interface ResourceLoader<T, Y> {

    /**
     * Returns the store for the given resource.
     *
     * @param resource {@link T} to load.
     * @return a {@link ResourceStore} for the resource.
     */
    ResourceStore<T> load(T resource);

    /**
     * Y is the key type: getKey returns one for a resource, and getFile takes one.
     */
    File getFile(T resource, Y key);

    Y getKey(T resource);
}
