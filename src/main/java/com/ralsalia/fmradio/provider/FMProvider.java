/*
 * Backs FMContentUri's channel and status URIs with a SQLite database that has one table for each,
 * created on first open. Each URI must match one of the two exactly, so table rejects anything
 * else, including a URI with an id appended. Inserts replace any row with the same primary key,
 * which FMDataOperator relies on to overwrite channels and the single status row.
 */
package com.ralsalia.fmradio.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves FMContentUri's channels and status from SQLite.
 */
public class FMProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper opens the database on the first get*Database call, so onCreate does no
        // database work itself.
        mHelper = new SQLiteOpenHelper(getContext(), "fmradio.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, frequency INTEGER,"
                        + " name TEXT, channelImage INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE status (_id INTEGER PRIMARY KEY, fm_status INTEGER,"
                        + " frequency INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        if (FMContentUri.CHANNEL_URI.equals(uri)) {
            return "channel";
        } else if (FMContentUri.STATUS_URI.equals(uri)) {
            return "status";
        }
        // An unknown URI throws, which FMDataOperator.deleteAllChannels turns into -1.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row with an _id that exists replaces it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, an insert whose _id already exists deletes the old row and writes
        // the new one. The returned URI carries the row id, or -1 on error.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
