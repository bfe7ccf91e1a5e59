package com.ralsadex.wink.loader;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores mappings between pairs of classes and the {@link LoaderFactory} factories
 * that create {@link ResourceLoader}s for them.
 */
public class LoaderRegistry {

    /**
     * Cached for pairs with no matching factory, so a repeated miss skips the factory scan.
     * loaderFor turns it back into null, so callers never reach these methods through it.
     */
    private static final ResourceLoader nullLoader = new ResourceLoader() {

        @Override
        public ResourceStore load(Object resource) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public File getFile(Object resource, Object key) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public Object getKey(Object file) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public String toString() {
            return "NULL_RESOURCE_LOADER";
        }
    };

    /**
     * Both maps are keyed first by resource class, then by model class. loaders holds created
     * loaders and, for misses, nullLoader.
     */
    private final Map<Class, Map<Class, LoaderFactory>> factories = new HashMap<Class, Map<Class, LoaderFactory>>();
    private final Map<Class, Map<Class, ResourceLoader>> loaders = new HashMap<Class, Map<Class, ResourceLoader>>();
    /**
     * Application context handed to every factory.
     */
    private final Context context;

    public LoaderRegistry(final Context context) {
        this.context = context.getApplicationContext();
    }

    private <T, Y> void registerLoader(Class<T> resourceClass, Class<Y> modelClass,
                                                     ResourceLoader<T, Y> loader) {
        // Creates the inner map on first use; a second loader for the same pair replaces the
        // first.
        Map<Class, ResourceLoader> modelLoaders = loaders.get(resourceClass);
        if (modelLoaders == null) {
            modelLoaders = new HashMap<Class, ResourceLoader>();
            loaders.put(resourceClass, modelLoaders);
        }
        modelLoaders.put(modelClass, loader);
    }

    @SuppressWarnings("unchecked")
    private <T, Y> void registerNullLoader(Class<T> resourceClass, Class<Y> modelClass) {
        registerLoader(resourceClass, modelClass, nullLoader);
    }

    @SuppressWarnings("unchecked")
    private <T, Y> ResourceLoader<T, Y> getLoader(Class<T> resourceClass, Class<Y> modelClass) {
        ResourceLoader<T, Y> result = null;
        // Exact pair only. Null means the pair has not been looked up since the cache was last
        // cleared.
        final Map<Class, ResourceLoader> modelLoaders = loaders.get(resourceClass);
        if (modelLoaders != null) {
            result = modelLoaders.get(modelClass);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T, Y> LoaderFactory<T, Y> findFactory(Class<T> resourceClass, Class<Y> modelClass) {
        LoaderFactory<T, Y> result = null;
        // An exact match wins. Otherwise any registered resource class that is a supertype or
        // interface of resourceClass is tried, but the model class must still match exactly.
        // HashMap order is unspecified, so when several supertypes match, which one wins is not
        // fixed.
        final Map<Class, LoaderFactory> modelFactories = factories.get(resourceClass);
        if (modelFactories != null) {
            result = modelFactories.get(modelClass);
        }
        if (result == null) {
            for (final Class<?> registeredResourceClass : factories.keySet()) {
                if (registeredResourceClass.isAssignableFrom(resourceClass)) {
                    final Map<Class, LoaderFactory> currentModelFactories = factories.get(registeredResourceClass);
                    if (currentModelFactories != null) {
                        result = currentModelFactories.get(modelClass);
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
     * Registers the given {@link LoaderFactory} for the given Resource and Model classes. Replaces
     * any {@link LoaderFactory} previously registered for the same pair of classes.
     *
     * @param modelClass The class of the Model used to reference the data
     * @param resourceClass The class of the Resource used to represent the data.
     * @param factory The factory to use to translate between the Resource and Model classes.
     * @return the previous {@link LoaderFactory} for the same pair of classes if no other pair
     *         still uses it, otherwise null.
     */
    public synchronized <T, Y> LoaderFactory<T, Y> registerFactory(
            final Class<T> resourceClass, final Class<Y> modelClass, LoaderFactory<T, Y> factory) {
        // reset loader cache.
        loaders.clear();
        // The cache was cleared above because a new factory can change the result for any pair,
        // including cached misses and supertype matches.
        Map<Class, LoaderFactory> modelFactories = factories.get(resourceClass);
        if (modelFactories == null) {
            modelFactories = new HashMap<Class, LoaderFactory>();
            factories.put(resourceClass, modelFactories);
        }

        // put returns the factory previously mapped to this exact pair, or null.
        LoaderFactory<T, Y> previous = modelFactories.put(modelClass, factory);

        if (previous != null) {
            // There was a previous factory, lets make sure it's not being used elsewhere
            boolean otherUsages = false;
            // The scan runs after the put, so any match belongs to some other pair. Sameness is
            // decided by equals.
            OUTER: for (final Map<Class, LoaderFactory> outer : factories.values()) {
                for (final LoaderFactory inner : outer.values()) {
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

    /**
     * Returns true if there is a Loader Factory registered for exactly
     * the given pair of classes.
     *
     * @param resourceClass The Resource class
     * @param modelClass The Model class.
     *
     * @return Returns true if a Loader Factory is registered for the two classes.
     */
    public synchronized <T, Y> boolean hasFactory(Class<T> resourceClass, Class<Y> modelClass) {
        // Exact pair only; unlike loaderFor, supertypes of resourceClass do not count.
        boolean result = false;

        final Map<Class, LoaderFactory> modelFactories = factories.get(resourceClass);
        if (modelFactories != null) {
            result = modelFactories.containsKey(modelClass);
        }

        return result;
    }

    /**
     * Returns a {@link ResourceLoader} for the given pair of classes. Loaders are created by the
     * {@link LoaderFactory} factories registered with
     * {@link #registerFactory(Class, Class, LoaderFactory)} and cached for later use.
     *
     * @param resourceClass The Resource class
     * @param modelClass The Model class
     * @return A ResourceLoader for the pair of classes, or null if no factory matches.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, Y> ResourceLoader<T, Y> loaderFor(Class<T> resourceClass, Class<Y> modelClass) {
        // First try and find an existing loader
        ResourceLoader<T, Y> loader = getLoader(resourceClass, modelClass);

        if (loader != null) {
            // A cached nullLoader marks an earlier miss, so null is returned without scanning
            // again.
            if (nullLoader.equals(loader)) {
                loader = null;
            }
        } else {
            LoaderFactory<T, Y> factory = findFactory(resourceClass, modelClass);
            if (factory != null) {
                // Runs under the registry lock. Java locks are reentrant, so create may call
                // loaderFor on this registry.
                loader = factory.create(context, this);
                // Cached under the requested pair, not the supertype pair that matched. A null
                // from create is cached as null, so the next call asks the factory again.
                registerLoader(resourceClass, modelClass, loader);
            } else {
                // Caches the miss until the next registerFactory clears the cache.
                registerNullLoader(resourceClass, modelClass);
            }
        }

        return loader;
    }
}
