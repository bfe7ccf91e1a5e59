/*
 * Stores Video records in the SQLite table videos and maps them to and from rows. Lookups use the
 * readable database from AbstractDao and deletions use its writable one. Insert, update and exists
 * use whatever SQLiteDatabase the caller passes, so they can run inside a caller's transaction.
 * Delete, deleteAll and update all match a row by _id when the video's id is positive, and by its
 * key otherwise. toContentValues and fromCursor hold the column mapping in both directions. The
 * Resource and Object overloads cast their argument and forward to the Video versions.
 */
package com.ralsadex.vshining.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.wink.Resource;
import com.ralsadex.wink.dao.AbstractDao;
import com.ralsadex.wink.dao.Dao;
import com.ralsadex.wink.dao.DaoFactory;
import com.ralsadex.wink.dao.DaoRegistry;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.util.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VideoDao extends AbstractDao {

    /**
     * The constructor is private, so code outside this class gets instances only through the
     * nested Factory.
     */
    private VideoDao(Context context) {
        super(context);
    }

    @Override
    public Object get(Object key) {
        // The key is cast to String, so a key of any other type throws ClassCastException.
        return findByKey((String) key);
    }

    public Video findByKey(String key) {
        // The key is bound as a parameter, not spliced into the SQL. Only the first matching row
        // is read, and the result stays null when nothing matches.
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM videos where key=?", new String[]{key});
        Video video = null;
        try {
            if (cursor != null && cursor.moveToNext()) {
                video = toVideo(cursor);
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return video;
    }

    @Override
    public Collection<Video> getAll() {
        // This stays null when the table has no rows, so callers get null rather than an empty
        // collection.
        Collection<Video> videos = null;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM videos", null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                // The first moveToNext already placed the cursor on row one, so the do-while reads
                // that row before it advances. getCount gives the list its exact size.
                videos = new ArrayList<Video>(cursor.getCount());
                do {
                    videos.add(toVideo(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return videos;
    }

    public boolean insert(SQLiteDatabase db, Video video) {
        ContentValues values = getContentValues(video);
        // db.insert returns the new row id, or -1 on failure, which is what the return value
        // tests.
        long rowId = db.insert("videos", null, values);
        // A positive row id is written back to video.id, so later delete and update calls match
        // this row by _id instead of by key.
        if (rowId > 0) {
            video.id = (int) rowId;
        }
        return rowId != -1;
    }

    @Override
    public boolean insert(SQLiteDatabase db, Resource resource) {
        return insert(db, (Video) resource);
    }

    @Override
    public void delete(Object video) {
        delete((Video) video);
    }

    public void delete(Video video) {
        SQLiteDatabase db = getWritableDb();
        String whereClause;
        String[] params;
        // The row is matched by a positive id, or else by key. For example, a video with id 0 and
        // key "a" deletes every row whose key is "a".
        if (video.id > 0) {
            whereClause = "_id=?";
            params = new String[]{String.valueOf(video.id)};
        } else {
            whereClause = "key=?";
            params = new String[]{video.getKey()};
        }
        db.delete("videos", whereClause, params);
    }

    @Override
    public void deleteAll(List videos) {
        if (ListUtils.isEmpty(videos)) {
            return;
        }

        // A single video goes through delete(Video), which runs without an explicit transaction.
        if (videos.size() == 1) {
            delete((Video) videos.get(0));
            return;
        }

        // One argument array is reused for every row, because each db.delete call binds its value
        // when it runs.
        final String[] params = new String[1];
        final SQLiteDatabase db = getWritableDb();
        // All deletes share one transaction. If any of them throws, for example ClassCastException
        // on a non-Video element, setTransactionSuccessful is skipped and endTransaction rolls
        // every delete back.
        db.beginTransaction();
        try {
            for (Object video : videos) {
                String whereClause;

                if (((Video) video).id > 0) {
                    whereClause = "_id=?";
                    params[0] = String.valueOf(((Video) video).id);
                } else {
                    whereClause = "key=?";
                    params[0] = ((Video) video).getKey();
                }
                db.delete("videos", whereClause, params);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean update(SQLiteDatabase db, Resource resource) {
        return update(db, (Video) resource);
    }

    public boolean update(SQLiteDatabase db, Video video) {
        ContentValues values = getContentValues(video);
        String whereClause;
        String[] params;
        if (video.id > 0) {
            whereClause = "_id=?";
            params = new String[]{String.valueOf(video.id)};
            values.remove("_id");
        } else {
            whereClause = "key=?";
            params = new String[]{video.getKey()};
            // The key used for matching is removed from the values, so the update leaves the key
            // column as it was.
            values.remove("key");
        }

        int updated = db.update("videos", values, whereClause, params);
        // The result is true when at least one row changed. A missing row gives false, and no
        // insert happens.
        return updated > 0;
    }

    @Override
    public boolean exists(SQLiteDatabase db, String key) {
        final String table = "videos";
        final String selection = "key=?";
        final String[] selectionArgs = new String[]{key};
        boolean exists = false;
        // All columns are fetched only to test whether a row exists, and exists becomes true once
        // the first moveToNext succeeds.
        Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                exists = cursor.getCount() > 0;
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return exists;
    }

    public ContentValues getContentValues(Video video) {
        return toContentValues(video);
    }

    public Video toVideo(Cursor cursor) {
        return fromCursor(cursor);
    }

    /**
     * Every mapped column is written except _id, which SQLite assigns. The source is stored as its
     * enum constant name, so getSource must not return null here.
     */
    static ContentValues toContentValues(Video video) {
        ContentValues values = new ContentValues();
        values.put("key", video.getKey());
        values.put("vid", video.vid);
        values.put("title", video.title);
        values.put("source", video.getSource().name());
        values.put("watchLink", video.watchLink);
        values.put("duration", video.duration);
        values.put("durationSeconds", video.durationSeconds);
        values.put("resInfoUrl", video.resInfoUrl);
        values.put("thumbnailUrl", video.thumbnailUrl);
        values.put("publishTime", video.publishTime);
        values.put("announcer", video.announcer);
        return values;
    }

    /**
     * Columns are read by name, so the query must select all of them, as SELECT * does; key is not
     * read back. An unknown or missing source name makes valueOf throw. The error is logged and
     * the source is guessed from watchLink, so one bad row does not stop a load.
     */
    static Video fromCursor(Cursor cursor) {
        Video video = new Video();
        video.id = cursor.getInt(cursor.getColumnIndex("_id"));
        video.vid = cursor.getString(cursor.getColumnIndex("vid"));
        video.title = cursor.getString(cursor.getColumnIndex("title"));
        video.watchLink = cursor.getString(cursor.getColumnIndex("watchLink"));
        video.duration = cursor.getString(cursor.getColumnIndex("duration"));
        video.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
        video.announcer = cursor.getString(cursor.getColumnIndex("announcer"));
        video.publishTime = cursor.getString(cursor.getColumnIndex("publishTime"));
        video.resInfoUrl = cursor.getString(cursor.getColumnIndex("resInfoUrl"));
        video.durationSeconds = cursor.getInt(cursor.getColumnIndex("durationSeconds"));
        String sourceName = cursor.getString(cursor.getColumnIndex("source"));
        try {
            VideoSource videoSource = VideoSource.valueOf(sourceName);
            video.setSource(videoSource);
        } catch (Exception e) {
            AppLogger.logException(e);
            video.setSource(VideoSource.guessSourceFromURL(video.watchLink));
        }
        return video;
    }

    /**
     * Each call to create builds a new VideoDao, and the registry argument is not used.
     */
    public static class Factory implements DaoFactory<String, Video> {

        @Override
        public Dao<String, Video> create(Context context, DaoRegistry registry) {
            return new VideoDao(context);
        }
    }
}
