package com.welviro.oetouch.provider.schema;

public class ColumnDefs {
    public static String primaryKeyColumn(String name) {
        return name + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    public static String textColumn(String name) {
        return name + " TEXT";
    }

    public static String nullableIntegerColumn(String name) {
        return integerColumn(name, true);
    }

    public static String notNullIntegerColumn(String name) {
        return integerColumn(name, false);
    }

    public static String realColumn(String name, boolean nullable) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" REAL");
        if (!nullable) {
            sb.append(" NOT NULL DEFAULT 0");
        }
        return sb.toString();
    }

    /**
     * nullable true leaves the column nullable with no default. False adds NOT NULL DEFAULT 0, which
     * SQLite requires before ALTER TABLE ADD COLUMN can add a non-null column to a table that
     * already has rows.
     */
    public static String integerColumn(String name, boolean nullable) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" INTEGER");
        if (!nullable) {
            sb.append(" NOT NULL DEFAULT 0");
        }
        return sb.toString();
    }
}
