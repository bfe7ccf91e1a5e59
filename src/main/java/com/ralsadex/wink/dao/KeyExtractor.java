package com.ralsadex.wink.dao;

/**
 * Extract the key of an entry of {@link E} class.
 *
 * @param <K> The class of the primary key of the entry.
 * @param <E> the class of the value
 */
public interface KeyExtractor<K, E> {
    /**
     * Extract key from an entry.
     *
     * @param entry the entry.
     * @return the key extracted from entry.
     */
    K extractKey(E entry);
}
