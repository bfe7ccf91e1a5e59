package com.ralsadex.wink.dao;

import java.util.Collection;
import java.util.List;

/**
 * Daos obtained through DaoRegistry have clear() called once after creation and are cached per
 * class pair. CachingDao serves reads from memory.
 */
public interface Dao<K, E> {

    /**
     * Save an entry.
     *
     * @param entry model object
     */
    void save(E entry);

    /**
     * Save a list of entries.
     *
     * @param entries the entries to be saved
     */
    void saveAll(List<E> entries);

    /**
     * Prepares the dao; called once by {@link DaoRegistry} after the dao is created.
     */
    void clear();

    /**
     * Delete an entry.
     *
     * @param entry entry to be deleted.
     */
    void delete(E entry);

    /**
     * Delete a list of entries.
     *
     * @param entries list of entries to be deleted.
     */
    void deleteAll(List<E> entries);

    /**
     * Get the entry for a key.
     *
     * @param key key of the entry.
     * @return the entry, or null if there is none.
     */
    E get(K key);

    /**
     * Get all the entries.
     *
     * @return unordered entries.
     */
    Collection<E> getAll();
}
