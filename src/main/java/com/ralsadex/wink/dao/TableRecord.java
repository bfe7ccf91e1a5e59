/*
 * Holds one row of table metadata, namely id, version, name, table name and model class name, as
 * public mutable fields.
 */
package com.ralsadex.wink.dao;

import android.database.Cursor;

/**
 * Table metadata read from a database row.
 */
public class TableRecord {

    public int id;
    public int version;
    public String name;
    public String tableName;
    public String modelClass;

    /**
     * Reads the cursor's current row by column name, so column order does not matter. The cursor
     * must already be on a row, and this method does not move it.
     */
    static TableRecord fromCursor(Cursor cursor) {
        TableRecord record = new TableRecord();
        record.id = cursor.getInt(cursor.getColumnIndex("_id"));
        record.version = cursor.getInt(cursor.getColumnIndex("version"));
        record.name = cursor.getString(cursor.getColumnIndex("name"));
        record.tableName = cursor.getString(cursor.getColumnIndex("tableName"));
        record.modelClass = cursor.getString(cursor.getColumnIndex("modelClass"));

        return record;
    }
}
