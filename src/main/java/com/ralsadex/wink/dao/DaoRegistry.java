package com.ralsadex.wink.dao;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores mappings between pairs of classes and the {@link DaoFactory} factories
 * that create {@link Dao}s for them.
 */
public class DaoRegistry {

    /**
     * Cached for pairs with no matching factory, so a repeated miss skips the factory scan. getDao
     * returns null in its place, so callers never reach these methods through it.
     */
    private static final Dao nullDao = new Dao() {

        @Override
        public void save(Object entry) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public void saveAll(List entries) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public void clear() {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public void delete(Object entry) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public void deleteAll(List entries) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public Object get(Object key) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public Collection getAll() {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public String toString() {
            return "NULL_MODEL_LOADER";
        }
    };

    /**
     * Both maps are keyed first by entry class, then by key class. daos holds initialized daos
     * and, for misses, nullDao.
     */
    private final Map<Class, Map<Class, DaoFactory>> factories = new HashMap<Class, Map<Class, DaoFactory>>();
    private final Map<Class, Map<Class, Dao>> daos = new HashMap<Class, Map<Class, Dao>>();
    /**
     * Application context handed to every factory.
     */
    private final Context context;

    public DaoRegistry(final Context context) {
        this.context = context.getApplicationContext();
    }

    private <T, Y> void registerDao(Class<T> entryClass, Class<Y> keyClass,
                                                     Dao<Y, T> dao) {
        // Creates the inner map on first use; a later dao for the same pair replaces the earlier
        // one.
        Map<Class, Dao> keyDaos = daos.get(entryClass);
        if (keyDaos == null) {
            keyDaos = new HashMap<Class, Dao>();
            daos.put(entryClass, keyDaos);
        }
        keyDaos.put(keyClass, dao);
    }

    @SuppressWarnings("unchecked")
    private <T, Y> void registerNullDao(Class<T> entryClass, Class<Y> keyClass) {
        registerDao(entryClass, keyClass, nullDao);
    }

    @SuppressWarnings("unchecked")
    private <T, Y> Dao<Y, T> lookupDao(Class<T> resourceClass, Class<Y> keyClass) {
        // Exact pair only. Null means the pair has not been looked up since the cache was last
        // cleared.
        Dao<Y, T> result = null;
        final Map<Class, Dao> keyDaos = daos.get(resourceClass);
        if (keyDaos != null) {
            result = keyDaos.get(keyClass);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T, Y> DaoFactory<Y, T> findFactory(Class<T> resourceClass, Class<Y> keyClass) {
        DaoFactory<Y, T> result = null;
        // An exact match wins. Otherwise registered entry classes that are supertypes of
        // resourceClass are tried, with keyClass matched exactly. HashMap order leaves the winner
        // among several supertypes unfixed.
        final Map<Class, DaoFactory> keyFactories = factories.get(resourceClass);
        if (keyFactories != null) {
            result = keyFactories.get(keyClass);
        }
        if (result == null) {
            for (final Class<?> registeredEntryClass : factories.keySet()) {
                if (registeredEntryClass.isAssignableFrom(resourceClass)) {
                    final Map<Class, DaoFactory> currentResourceFactories = factories.get(registeredEntryClass);
                    if (currentResourceFactories != null) {
                        result = currentResourceFactories.get(keyClass);
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a {@link Dao} for the given pair of classes. Daos are created by the
     * {@link DaoFactory} factories registered with
     * {@link #registerFactory(Class, Class, DaoFactory)}, initialized and cached for later use.
     *
     * @param resourceClass The first class of the pair
     * @param keyClass The second class of the pair
     * @return A Dao for the pair of classes, or null if no factory matches.
     * @throws IllegalStateException if the new dao fails to initialize.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, Y> Dao<Y, T> getDao(Class<T> resourceClass, Class<Y> keyClass) {
        // First try and find an existing dao
        Dao<Y, T> dao = lookupDao(resourceClass, keyClass);

        if (dao != null) {
            // A cached nullDao marks an earlier miss, so null is returned without scanning again.
            if (nullDao.equals(dao)) {
                dao = null;
            }
        } else {
            DaoFactory<Y, T> factory = findFactory(resourceClass, keyClass);
            if (factory != null) {
                // Runs under the registry lock. The lock is reentrant, so create or clear may call
                // getDao on this registry.
                dao = factory.create(context, this);
                try {
                    // The dao is cached only after clear() succeeds. A failure throws and caches
                    // nothing, so the next call asks the factory again. A null from create also
                    // ends here as IllegalStateException.
                    dao.clear();
                } catch (Exception e) {
                    throw new IllegalStateException("model dao for " + resourceClass
                            + " init failed!", e);
                }
                // Cached under the requested pair, not the supertype pair that matched.
                registerDao(resourceClass, keyClass, dao);
            } else {
                // Caches the miss until the next registerFactory clears the cache.
                registerNullDao(resourceClass, keyClass);
            }
        }

        return dao;
    }


    /**
     * Registers the given {@link DaoFactory} for the given pair of classes. Replaces
     * any {@link DaoFactory} previously registered for the same pair of classes.
     *
     * @param keyClass The second class of the pair
     * @param entryClass The first class of the pair
     * @param factory The factory that creates daos for the pair.
     * @return the previous {@link DaoFactory} for the same pair of classes if no other pair
     *         still uses it, otherwise null.
     */
    public synchronized <T, Y> DaoFactory<Y, T> registerFactory(
            final Class<T> entryClass, final Class<Y> keyClass, DaoFactory<Y, T> factory) {
        // reset dao cache.
        daos.clear();
        // The cache was cleared above because a new factory can change the result for any pair,
        // including cached misses.
        Map<Class, DaoFactory> keyFactories = factories.get(entryClass);
        if (keyFactories == null) {
            keyFactories = new HashMap<Class, DaoFactory>();
            factories.put(entryClass, keyFactories);
        }

        // put returns the factory previously mapped to this exact pair, or null.
        DaoFactory<Y, T> previous = keyFactories.put(keyClass, factory);

        if (previous != null) {
            // There was a previous factory, lets make sure it's not being used elsewhere
            boolean otherUsages = false;
            // The scan runs after the put, so any match belongs to another pair. Sameness is
            // decided by equals.
            OUTER: for (final Map<Class, DaoFactory> outer : factories.values()) {
                for (final DaoFactory inner : outer.values()) {
                    if (previous.equals(inner)) {
                        otherUsages = true;
                        break OUTER;
                    }
                }
            }

            if (otherUsages) {
                previous = null;
            }
        }

        return previous;
    }
}
