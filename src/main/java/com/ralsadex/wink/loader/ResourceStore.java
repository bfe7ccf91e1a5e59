package com.ralsadex.wink.loader;

/**
 * The meaning of write's force flag and status code is left to implementations.
 */
public interface ResourceStore<T> {

    /**
     * Stores the received {@link T}.
     *
     * @param resource {@link T} to store.
     * @return status code.
     */
    int write(T resource, boolean force);

    void flush();
}
