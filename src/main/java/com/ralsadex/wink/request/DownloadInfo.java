/*
 * Holds the state of one download task and maps it to and from rows of the SQLite tasks table. A
 * task is built from a Resource and a local path, or rebuilt by TaskDao.fromCursor from a stored
 * row. DownloadRequest then writes the transfer fields (downloadedSize, totalSize, tracer) while
 * other threads read them through the getters, which is why state and the sizes are volatile.
 * Factory hands the storage out as a Dao keyed by the task key, with TaskDao behind a CachingDao.
 * Loading a row also fetches the original Resource again through the DaoRegistry, using the stored
 * class name.
 */
package com.ralsadex.wink.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.wink.Resource;
import com.ralsadex.wink.dao.AbstractDao;
import com.ralsadex.wink.dao.CachingDao;
import com.ralsadex.wink.dao.Dao;
import com.ralsadex.wink.dao.DaoFactory;
import com.ralsadex.wink.dao.DaoRegistry;
import com.ralsadex.wink.dao.KeyExtractor;
import com.ralsadex.wink.util.IoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One persisted download task of a resource, equal to another by key.
 */
public class DownloadInfo implements Resource {
    /**
     * Row id from the database; it stays 0 until insert gets back a positive row id or a row is
     * loaded.
     */
    long id;
    String key;
    String title;
    String url;
    /**
     * Full class name of the source resource, used both by fromResource and to pick the dao that
     * rebuilds the resource on load.
     */
    String resourceClass;
    String localFilePath;
    /**
     * Holds a DownloadState.value(); it is kept as an int so it can be stored and loaded directly.
     */
    volatile int state;
    int mode;
    volatile long downloadedSize;
    /**
     * -1 means the size is not known yet; getDownloadProgress reports 0 in that case.
     */
    volatile long totalSize = -1;
    final Tracer tracer = new Tracer();
    /**
     * Not stored in the row; after loading it is null when the resource class or its dao cannot
     * supply it.
     */
    Resource resource;

    /**
     * Times in milliseconds; speed in bytes per second, kept in memory only.
     */
    public static class Tracer {
        public long createTime;
        public long finishTime;
        public long timestamp;
        public long speed;
    }

    /**
     * Used only by fromCursor, which fills every field from a row; key is null until then.
     */
    DownloadInfo() {
    }

    public DownloadInfo(Resource resource, String localFilePath) {
        this.resource = resource;
        this.key = resource.getKey();
        // A resource without a title is shown under its key instead.
        this.title = resource.getTitle() != null ? resource.getTitle() : key;
        this.url = resource.getUrl();
        this.resourceClass = resource.getClass().getName();
        this.localFilePath = localFilePath;
        // Both times start at the same instant; timestamp then moves on with every state change
        // and progress report.
        tracer.createTime = tracer.timestamp = System.currentTimeMillis();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public long getId() {
        return id;
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * Compares by class name, so it matches only the exact class, not a subclass.
     */
    public boolean fromResource(Class<?> cls) {
        return cls.getName().equals(resourceClass);
    }

    public int getDownloadState() {
        return state;
    }

    /**
     * Every change stamps timestamp; finishTime is set only on completed and otherwise keeps its
     * old value.
     */
    public void setDownloadState(DownloadState state) {
        this.state = state.value();
        tracer.timestamp = System.currentTimeMillis();
        if (state == DownloadState.completed) {
            tracer.finishTime = tracer.timestamp;
        }
    }

    public int getDownloadMode() {
        return mode;
    }

    public int getDownloadProgress() {
        // Integer percent, rounded down: 512 of 2048 bytes gives 25. An unknown (-1) or zero total
        // gives 0.
        return totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
    }

    public long getDownloadedSizeInBytes() {
        return downloadedSize;
    }

    public long getTotalSizeInBytes() {
        return totalSize;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public Tracer getTracer() {
        return tracer;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the key alone, so two tasks for the same resource are equal whatever their
        // state; key must not be null here.
        return o instanceof DownloadInfo && key.equals(((DownloadInfo) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Makes the task dao, cached in memory; each task gets its resource back from the dao
     * registered for the resource's class.
     */
    public static class Factory implements DaoFactory<String, DownloadInfo> {

        @Override
        public Dao<String, DownloadInfo> create(Context context, DaoRegistry registry) {
            // The cache finds entries by task key, the same key TaskDao uses in its queries.
            return new CachingDao<String, DownloadInfo>(new TaskDao(context, registry),
                    new KeyExtractor<String, DownloadInfo>() {
                        @Override
                        public String extractKey(DownloadInfo entry) {
                            return entry.key;
                        }
                    });
        }
    }

    /**
     * SQL access to the tasks table; every query, update and delete matches on the key column
     * rather than on _id.
     */
    static class TaskDao extends AbstractDao<DownloadInfo> {
        private final DaoRegistry registry;

        TaskDao(Context context, DaoRegistry registry) {
            super(context);
            this.registry = registry;
        }

        @Override
        public boolean insert(SQLiteDatabase db, DownloadInfo info) {
            long rowId = db.insert("tasks", null, toContentValues(info));
            // The id is copied only from a positive row id; the result is false only for -1, the
            // failure value of SQLiteDatabase.insert.
            if (rowId > 0) {
                info.id = rowId;
            }
            return rowId != -1;
        }

        @Override
        public boolean update(SQLiteDatabase db, DownloadInfo info) {
            // Rewrites all stored fields of the row with this key; it returns false when no row
            // has the key yet, so a new task must be inserted first.
            return db.update("tasks", toContentValues(info), "key=?", new String[]{info.key}) > 0;
        }

        @Override
        public boolean exists(SQLiteDatabase db, String key) {
            Cursor cursor = db.rawQuery("SELECT _id FROM tasks WHERE key=?", new String[]{key});
            try {
                // True when at least one row with the key exists.
                return cursor.moveToNext();
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        @Override
        public void delete(DownloadInfo info) {
            getWritableDb().delete("tasks", "key=?", new String[]{info.key});
        }

        @Override
        public void deleteAll(List<DownloadInfo> infos) {
            // Rows are removed one at a time, each with its own delete call.
            for (DownloadInfo info : infos) {
                delete(info);
            }
        }

        @Override
        public DownloadInfo get(String key) {
            List<DownloadInfo> infos = query("SELECT * FROM tasks WHERE key=?", new String[]{key});
            // When several rows share a key the first one returned wins; no matching row gives
            // null.
            return infos.isEmpty() ? null : infos.get(0);
        }

        @Override
        public Collection<DownloadInfo> getAll() {
            return query("SELECT * FROM tasks", null);
        }

        private List<DownloadInfo> query(String sql, String[] args) {
            List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
            Cursor cursor = getReadableDb().rawQuery(sql, args);
            try {
                while (cursor.moveToNext()) {
                    infos.add(fromCursor(cursor));
                }
            } finally {
                // The cursor is closed even when a row fails to convert.
                IoUtils.closeQuietly(cursor);
            }
            return infos;
        }

        /**
         * Column names here and in fromCursor must stay in step; tracer.speed is not written.
         */
        private ContentValues toContentValues(DownloadInfo info) {
            ContentValues values = new ContentValues();
            values.put("key", info.key);
            values.put("title", info.title);
            values.put("url", info.url);
            values.put("resourceClass", info.resourceClass);
            values.put("localFilePath", info.localFilePath);
            values.put("state", info.state);
            values.put("mode", info.mode);
            values.put("downloadedSize", info.downloadedSize);
            values.put("totalSize", info.totalSize);
            values.put("createTime", info.tracer.createTime);
            values.put("finishTime", info.tracer.finishTime);
            values.put("timestamp", info.tracer.timestamp);
            return values;
        }

        @SuppressWarnings("unchecked")
        private DownloadInfo fromCursor(Cursor cursor) {
            DownloadInfo info = new DownloadInfo();
            // Columns are looked up by name, so their order in the table does not matter.
            info.id = cursor.getLong(cursor.getColumnIndex("_id"));
            info.key = cursor.getString(cursor.getColumnIndex("key"));
            info.title = cursor.getString(cursor.getColumnIndex("title"));
            info.url = cursor.getString(cursor.getColumnIndex("url"));
            info.resourceClass = cursor.getString(cursor.getColumnIndex("resourceClass"));
            info.localFilePath = cursor.getString(cursor.getColumnIndex("localFilePath"));
            info.state = cursor.getInt(cursor.getColumnIndex("state"));
            info.mode = cursor.getInt(cursor.getColumnIndex("mode"));
            info.downloadedSize = cursor.getLong(cursor.getColumnIndex("downloadedSize"));
            info.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
            info.tracer.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
            info.tracer.finishTime = cursor.getLong(cursor.getColumnIndex("finishTime"));
            info.tracer.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Any failure here, such as an unknown class name, a cast or dao error, leaves
            // resource null so the task still loads.
            try {
                Dao<String, Resource> dao = registry.getDao(
                        (Class<Resource>) Class.forName(info.resourceClass), String.class);
                // The resource is fetched under the task's own key; a missing dao also gives null.
                info.resource = dao != null ? dao.get(info.key) : null;
            } catch (Exception e) {
                info.resource = null;
            }
            return info;
        }
    }
}
