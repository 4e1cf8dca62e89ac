package com.welviro.oetouch.provider.schema;

public class ColumnDefs {
    public static String primaryKeyColumn(String str) {
        return str + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    public static String textColumn(String str) {
        return str + " TEXT";
    }

    public static String nullableIntegerColumn(String str) {
        return integerColumn(str, true);
    }

    public static String notNullIntegerColumn(String str) {
        return integerColumn(str, false);
    }

    public static String realColumn(String str, boolean z) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(" REAL");
        if (!z) {
            sb.append(" NOT NULL DEFAULT 0");
        }
        return sb.toString();
    }

    /**
     * z true leaves the column nullable with no default. False adds NOT NULL DEFAULT 0, which
     * SQLite requires before ALTER TABLE ADD COLUMN can add a non-null column to a table that
     * already has rows.
     */
    public static String integerColumn(String str, boolean z) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(" INTEGER");
        if (!z) {
            sb.append(" NOT NULL DEFAULT 0");
        }
        return sb.toString();
    }
}
