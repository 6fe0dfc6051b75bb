/*
 * Names the database file and its version, and describes the blocked_channels table as enum
 * constants that each pair a column name with its SQL type.
 */
package ru.cn.api.parental;

/**
 * The SQLite schema of the blocked channels (kids mode).
 */
public final class DataBaseSchema {
    static final String DATABASE_NAME = "blocked_channels.db";
    static final int DATABASE_VERSION = 1;

    public enum BlockedChannelContract {
        /**
         * The order of these constants is the column order of the created table.
         */
        CN_ID("cnId", "INTEGER PRIMARY KEY"),
        NAME_CHANNEL("name", "TEXT"),
        IMAGE_URL("image", "TEXT");

        static final String TABLE_NAME = "blocked_channels";

        private final String columnName;
        private final String type;

        BlockedChannelContract(String columnName, String type) {
            this.columnName = columnName;
            this.type = type;
        }

        public String getColumnName() {
            return columnName;
        }

        static String createTable() {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_NAME + " (");
            for (BlockedChannelContract column : values()) {
                // Every column except CN_ID gets a leading separator, which requires CN_ID to be
                // declared first. The result is "CREATE TABLE blocked_channels (cnId INTEGER
                // PRIMARY KEY, name TEXT, image TEXT)".
                if (column != CN_ID) {
                    sql.append(", ");
                }
                sql.append(column.columnName).append(' ').append(column.type);
            }
            return sql.append(')').toString();
        }
    }
}
