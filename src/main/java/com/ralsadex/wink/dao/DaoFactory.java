/*
 * Builds a Dao; DaoRegistry.getDao calls create, then clear, then caches the result.
 */
package com.ralsadex.wink.dao;

import android.content.Context;

public interface DaoFactory<K, E> {

    Dao<K, E> create(Context context, DaoRegistry registry);
}
