package com.welviro.oetouch.provider.schema;

import android.database.sqlite.SQLiteDatabase;

public class SchemaEditor {
    private final SQLiteDatabase database;

    public SchemaEditor(SQLiteDatabase database) {
        this.database = database;
    }

    public void dropTable(String str) {
        this.database.execSQL("DROP TABLE IF EXISTS " + str);
    }

    /**
     * Definitions are joined with bare commas, so createTable("t", "a TEXT", "b INTEGER") runs
     * CREATE TABLE t (a TEXT,b INTEGER).
     */
    public void createTable(String str, String... strArr) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(str);
        sb.append(" (");
        appendColumnDefs(sb, strArr);
        sb.append(")");
        this.database.execSQL(sb.toString());
    }

    public void addColumn(String str, String str2) {
        SQLiteDatabase db = this.database;
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(str);
        sb.append(" ADD COLUMN ");
        sb.append(str2);
        db.execSQL(sb.toString());
    }

    /**
     * Each column gets its own ALTER statement. If one fails, the columns added before it stay in
     * the table.
     */
    public void addColumns(String str, String... strArr) {
        for (String column : strArr) {
            addColumn(str, column);
        }
    }

    private void appendColumnDefs(StringBuilder sb, String[] strArr) {
        boolean z = false;
        for (String str : strArr) {
            if (z) {
                sb.append(',');
            }
            sb.append(str);
            z = true;
        }
    }
}
