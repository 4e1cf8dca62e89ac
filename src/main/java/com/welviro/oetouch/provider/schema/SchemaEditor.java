/*
 * Builds SQLite DDL statements from a table name and column definition strings, such as those from
 * ColumnDefs, and runs each one at once on the database given to the constructor. Names and
 * definitions go into the SQL text verbatim.
 */
package com.welviro.oetouch.provider.schema;

import android.database.sqlite.SQLiteDatabase;

public class SchemaEditor {
    private final SQLiteDatabase database;

    public SchemaEditor(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * IF EXISTS makes dropping an absent table a no-op instead of an error.
     */
    public void dropTable(String table) {
        this.database.execSQL("DROP TABLE IF EXISTS " + table);
    }

    public void createTable(String table, String... columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(table);
        sb.append(" (");
        // Definitions are joined with commas and no spaces; passing none yields "CREATE TABLE t
        // ()".
        appendColumnDefs(sb, columns);
        sb.append(")");
        this.database.execSQL(sb.toString());
    }

    public void addColumn(String table, String column) {
        SQLiteDatabase db = this.database;
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(table);
        sb.append(" ADD COLUMN ");
        sb.append(column);
        db.execSQL(sb.toString());
    }

    /**
     * Runs one ALTER per column, in array order, because SQLite's ADD COLUMN takes a single
     * column. If one fails, the columns before it stay added unless the caller wraps this in a
     * transaction.
     */
    public void addColumns(String table, String... columns) {
        for (String column : columns) {
            addColumn(table, column);
        }
    }

    private void appendColumnDefs(StringBuilder sb, String[] columns) {
        boolean needsComma = false;
        for (String column : columns) {
            if (needsComma) {
                sb.append(',');
            }
            sb.append(column);
            needsComma = true;
        }
    }
}
