package com.welviro.oetouch.provider.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table and an optional selection, run as a select, update or delete. The selection's values
 * travel as arguments, never inside the SQL text.
 */
public class TableQuery {
    private String table;
    private String selection;
    private String[] selectionArgs;

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * A null selection matches every row.
     */
    public void where(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    public Cursor select(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, selection, selectionArgs);
    }
}
