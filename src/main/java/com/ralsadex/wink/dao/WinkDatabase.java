/*
 * Declares the engine's version-1 SQLite database, creating the videos, media_resources and tasks
 * tables on first open, each with a UNIQUE key column. A single helper lives in a static field
 * that init replaces.
 */
package com.ralsadex.wink.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The engine's SQLite database with the tables of its daos: videos, media_resources and tasks.
 */
public class WinkDatabase extends SQLiteOpenHelper {
    private static volatile WinkDatabase instance;

    private WinkDatabase(Context context) {
        super(context, "wink_internal.db", null, 1);
    }

    /**
     * Opens the database of this context; null until init has run.
     */
    public static synchronized WinkDatabase init(Context context) {
        if (instance != null) {
            // Closing the old helper also closes any database it had opened, so callers must not
            // keep an earlier SQLiteDatabase across init.
            instance.close();
        }
        // The application context is stored, so the helper does not keep an Activity alive.
        instance = new WinkDatabase(context.getApplicationContext());
        return instance;
    }

    public static WinkDatabase getInstance() {
        return instance;
    }

    public String getPath() {
        // Opening the database here creates the tables if this is the first use.
        return getReadableDatabase().getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, vid TEXT,"
                + " title TEXT, source TEXT, watchLink TEXT, duration TEXT, durationSeconds INTEGER,"
                + " resInfoUrl TEXT, thumbnailUrl TEXT, publishTime TEXT, announcer TEXT)");
        db.execSQL("CREATE TABLE media_resources (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE,"
                + " owner TEXT, name TEXT, url TEXT, quality TEXT, ext TEXT, avType INTEGER, codec TEXT,"
                + " bitrate INTEGER, width INTEGER, height INTEGER, fps INTEGER, sizeInBytes INTEGER,"
                + " mimeType TEXT, duration TEXT, durationSeconds INTEGER, localFilePath TEXT)");
        db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, title TEXT,"
                + " url TEXT, resourceClass TEXT, localFilePath TEXT, state INTEGER, mode INTEGER,"
                + " downloadedSize INTEGER, totalSize INTEGER, createTime INTEGER, finishTime INTEGER,"
                + " timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
