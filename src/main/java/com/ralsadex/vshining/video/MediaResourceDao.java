/*
 * Maps MediaResource fields one to one onto columns of media_resources, keyed by the resource key.
 * Writes save the owner video first through the Video dao, and reads load the owner by its stored
 * key, so every resource read costs one extra owner lookup. Update, delete and get match rows by
 * key; _id is only read back.
 */
package com.ralsadex.vshining.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.wink.dao.AbstractDao;
import com.ralsadex.wink.dao.Dao;
import com.ralsadex.wink.dao.DaoFactory;
import com.ralsadex.wink.dao.DaoRegistry;
import com.ralsadex.wink.util.IoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores media resources in the media_resources table; saving one saves its owner video too, and
 * reading one brings the owner back.
 */
public class MediaResourceDao extends AbstractDao<MediaResource> {
    private final Dao<String, Video> videoDao;

    private MediaResourceDao(Context context, Dao<String, Video> videoDao) {
        super(context);
        this.videoDao = videoDao;
    }

    @Override
    public boolean insert(SQLiteDatabase db, MediaResource resource) {
        // The owner is saved before the row so the stored owner key refers to a saved video; a
        // failed insert still leaves the owner saved.
        saveOwner(resource);
        long rowId = db.insert("media_resources", null, toContentValues(resource));
        // db.insert gives -1 on failure; a real row id is kept as the resource id, narrowed to
        // int.
        if (rowId > 0) {
            resource.id = (int) rowId;
        }
        return rowId != -1;
    }

    @Override
    public boolean update(SQLiteDatabase db, MediaResource resource) {
        saveOwner(resource);
        // True only when a row with this key changed; a resource not yet stored gives false and is
        // not inserted.
        return db.update("media_resources", toContentValues(resource), "key=?",
                new String[]{resource.getKey()}) > 0;
    }

    private void saveOwner(MediaResource resource) {
        // Skipped when there is no owner or no Video dao from the registry.
        if (resource.owner != null && videoDao != null) {
            videoDao.save(resource.owner);
        }
    }

    @Override
    public boolean exists(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT _id FROM media_resources WHERE key=?", new String[]{key});
        try {
            // True when at least one row has the key; the cursor is closed even if the move
            // throws.
            return cursor.moveToNext();
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    @Override
    public void delete(MediaResource resource) {
        // Removes the row only; the owner video stays saved.
        getWritableDb().delete("media_resources", "key=?", new String[]{resource.getKey()});
    }

    @Override
    public void deleteAll(List<MediaResource> resources) {
        for (MediaResource resource : resources) {
            // Each resource is removed by its own delete statement.
            delete(resource);
        }
    }

    @Override
    public MediaResource get(String key) {
        List<MediaResource> resources = query("SELECT * FROM media_resources WHERE key=?", new String[]{key});
        // When several rows share a key, only the first is used; no row gives null.
        return resources.isEmpty() ? null : resources.get(0);
    }

    @Override
    public Collection<MediaResource> getAll() {
        return query("SELECT * FROM media_resources", null);
    }

    private List<MediaResource> query(String sql, String[] args) {
        List<MediaResource> resources = new ArrayList<MediaResource>();
        Cursor cursor = getReadableDb().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // The cursor is closed in finally, even when building a resource fails part way
                // through.
                resources.add(fromCursor(cursor));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return resources;
    }

    private static ContentValues toContentValues(MediaResource resource) {
        ContentValues values = new ContentValues();
        values.put("key", resource.getKey());
        // The owner is stored by its key only, and a null owner stores null.
        values.put("owner", resource.owner != null ? resource.owner.getKey() : null);
        values.put("name", resource.name);
        values.put("url", resource.url);
        // Quality is stored by constant name and read back with valueOf, so renaming a
        // VideoQuality constant makes old rows throw on read.
        values.put("quality", resource.quality.name());
        values.put("ext", resource.ext);
        values.put("avType", resource.avType);
        values.put("codec", resource.codec);
        values.put("bitrate", resource.bitrate);
        values.put("width", resource.width);
        values.put("height", resource.height);
        values.put("fps", resource.fps);
        values.put("sizeInBytes", resource.sizeInBytes);
        values.put("mimeType", resource.mimeType);
        values.put("duration", resource.duration);
        values.put("durationSeconds", resource.durationSeconds);
        values.put("localFilePath", resource.localFilePath);
        return values;
    }

    private MediaResource fromCursor(Cursor cursor) {
        MediaResource resource = new MediaResource();
        resource.id = cursor.getInt(cursor.getColumnIndex("_id"));
        resource.key = cursor.getString(cursor.getColumnIndex("key"));
        resource.name = cursor.getString(cursor.getColumnIndex("name"));
        resource.url = cursor.getString(cursor.getColumnIndex("url"));
        resource.quality = VideoQuality.valueOf(cursor.getString(cursor.getColumnIndex("quality")));
        resource.ext = cursor.getString(cursor.getColumnIndex("ext"));
        resource.mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
        String codec = cursor.getString(cursor.getColumnIndex("codec"));
        // mimeType is read before codec so this choice can be made: with a MIME type the codec
        // text goes through setCodecs, without one it is put in the field as is.
        if (resource.mimeType != null) {
            resource.setCodecs(codec);
        } else {
            resource.codec = codec;
        }
        resource.avType = cursor.getInt(cursor.getColumnIndex("avType"));
        resource.bitrate = cursor.getInt(cursor.getColumnIndex("bitrate"));
        resource.width = cursor.getInt(cursor.getColumnIndex("width"));
        resource.height = cursor.getInt(cursor.getColumnIndex("height"));
        resource.fps = cursor.getInt(cursor.getColumnIndex("fps"));
        resource.sizeInBytes = cursor.getLong(cursor.getColumnIndex("sizeInBytes"));
        resource.duration = cursor.getString(cursor.getColumnIndex("duration"));
        resource.durationSeconds = cursor.getInt(cursor.getColumnIndex("durationSeconds"));
        resource.localFilePath = cursor.getString(cursor.getColumnIndex("localFilePath"));
        String ownerKey = cursor.getString(cursor.getColumnIndex("owner"));
        if (ownerKey != null && videoDao != null) {
            // Owner loading is skipped for a null key or when there is no Video dao; a loaded
            // owner is attached through setOwner.
            resource.setOwner(videoDao.get(ownerKey));
        }
        return resource;
    }

    public static class Factory implements DaoFactory<String, MediaResource> {

        @Override
        public Dao<String, MediaResource> create(Context context, DaoRegistry registry) {
            // Takes the Video dao keyed by String from the registry; saveOwner and fromCursor use
            // it.
            return new MediaResourceDao(context, registry.getDao(Video.class, String.class));
        }
    }
}
