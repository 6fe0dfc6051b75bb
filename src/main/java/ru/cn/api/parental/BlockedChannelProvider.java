/*
 * ContentProvider over the single table that DataBaseSchema describes. SQLiteOpenHelper opens or
 * creates the database on the first query, insert or delete. No method looks at the URI. Queries
 * pass the projection, selection and sort order straight to SQLite.
 */
package ru.cn.api.parental;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import static ru.cn.api.parental.DataBaseSchema.BlockedChannelContract.CN_ID;
import static ru.cn.api.parental.DataBaseSchema.BlockedChannelContract.TABLE_NAME;

/**
 * The channels blocked in kids mode, kept in SQLite: query lists them, insert blocks one (a
 * channel already blocked is replaced), delete unblocks the channel whose id is selectionArgs[0].
 */
public class BlockedChannelProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper does not open the file here, which keeps onCreate cheap. Its onCreate builds
        // the table only when the database file does not exist yet.
        helper = new SQLiteOpenHelper(getContext(), DataBaseSchema.DATABASE_NAME, null, DataBaseSchema.DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DataBaseSchema.BlockedChannelContract.createTable());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // cnId is the primary key, so CONFLICT_REPLACE removes any row for the same channel before
        // inserting. Blocking a channel twice leaves one row.
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure, which gives null. In SQLite an INTEGER
        // PRIMARY KEY is the row id, so the appended id is the channel's cnId.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The caller's selection is ignored. selectionArgs must hold exactly one value, the cnId,
        // to bind the single placeholder.
        return helper.getWritableDatabase().delete(TABLE_NAME, CN_ID.getColumnName() + " = ?", selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
