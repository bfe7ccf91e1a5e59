package com.ralsadex.wink.dao;

import com.ralsadex.wink.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Dao proxy that caches values in a HashMap. Reads are served from the cache only,
 * so changes made to the wrapped Dao's storage by others are not seen.
 *
 * @param <K> the class of the Key object
 * @param <E> the class of the Entry object
 */
public class CachingDao<K, E> implements Dao<K, E> {
    /**
     * Filled only by this proxy's own calls and by clear(). Entries the delegate held earlier are
     * absent until clear() runs.
     */
    final Map<K, E> cache;
    final Dao<K, E> delegate;
    final KeyExtractor<K, E> keyExtractor;

    public CachingDao(Dao<K, E> delegate, KeyExtractor<K, E> keyExtractor) {
        cache = new HashMap<K, E>();
        this.delegate = delegate;
        this.keyExtractor = keyExtractor;
    }

    @Override
    public void save(E entry) {
        // The delegate is written first; if it throws, the cache is left unchanged.
        delegate.save(entry);
        K key = keyExtractor.extractKey(entry);
        // A later entry with the same key replaces the earlier one.
        cache.put(key, entry);
    }

    @Override
    public void saveAll(List<E> entries) {
        delegate.saveAll(entries);
        // A null or empty list still goes to the delegate but skips the cache loop.
        if (!CollectionUtils.isEmpty(entries)) {
            for (E entity : entries) {
                K key = keyExtractor.extractKey(entity);
                cache.put(key, entity);
            }
        }
    }

    @Override
    public void clear() {
        delegate.clear();
        // Loads the cache with whatever the delegate reports after its clear(). DaoRegistry calls
        // this once after creating a dao.
        Collection<E> entries = delegate.getAll();
        // fill the cache with everything the delegate holds
        if (!CollectionUtils.isEmpty(entries)) {
            for (E entity : entries) {
                K key = keyExtractor.extractKey(entity);
                cache.put(key, entity);
            }
        }
    }

    @Override
    public void delete(E entry) {
        delegate.delete(entry);
        K key = keyExtractor.extractKey(entry);
        cache.remove(key);
    }

    @Override
    public void deleteAll(List<E> entries) {
        delegate.deleteAll(entries);
        if (!CollectionUtils.isEmpty(entries)) {
            for (E entity : entries) {
                K key = keyExtractor.extractKey(entity);
                cache.remove(key);
            }
        }
    }

    @Override
    public E get(K key) {
        return cache.get(key);
    }

    @Override
    public Collection<E> getAll() {
        // A live HashMap view: later saves and deletes show through it, and removals made through
        // it change only the cache, not the delegate.
        return cache.values();
    }
}
