/*
 * Gives each table's dao one save that inserts or updates by key, using the exists, insert and
 * update methods a subclass supplies. saveAll wraps many saves in a single transaction. The
 * constructor opens WinkDatabase only if no instance exists yet.
 */
package com.ralsadex.wink.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.wink.Resource;

import java.util.List;

/**
 * A dao over one table of WinkDatabase, keyed by the resource key. save inserts a new row and
 * updates an existing one.
 */
public abstract class AbstractDao<E extends Resource> implements Dao<String, E> {

    protected AbstractDao(Context context) {
        if (WinkDatabase.getInstance() == null) {
            WinkDatabase.init(context);
        }
    }

    protected SQLiteDatabase getReadableDb() {
        return WinkDatabase.getInstance().getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDb() {
        return WinkDatabase.getInstance().getWritableDatabase();
    }

    public abstract boolean insert(SQLiteDatabase db, E entry);

    public abstract boolean update(SQLiteDatabase db, E entry);

    public abstract boolean exists(SQLiteDatabase db, String key);

    @Override
    public void save(E entry) {
        SQLiteDatabase db = getWritableDb();
        // The existence check and the write are separate statements, because the table's UNIQUE
        // key column would reject a second insert for the same key.
        if (exists(db, entry.getKey())) {
            update(db, entry);
        } else {
            insert(db, entry);
        }
    }

    @Override
    public void saveAll(List<E> entries) {
        SQLiteDatabase db = getWritableDb();
        // If any save throws, endTransaction runs without setTransactionSuccessful, and every save
        // in the batch is rolled back.
        db.beginTransaction();
        try {
            for (E entry : entries) {
                save(entry);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Opens the database, which creates the tables on first use; no row is deleted.
     */
    @Override
    public void clear() {
        getWritableDb();
    }
}
