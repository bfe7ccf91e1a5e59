/*
 * Builds its value lazily with double-checked locking.
 */
package com.ralsadex.wink.util;

/**
 * Creates its instance on the first get(), once, under a lock.
 */
public abstract class Singleton<T> {
    /**
     * Volatile so other threads see the fully built instance.
     */
    private volatile T instance;

    protected abstract T create();

    public final T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    // If create returns null, the next get calls it again.
                    instance = create();
                }
            }
        }
        return instance;
    }
}
