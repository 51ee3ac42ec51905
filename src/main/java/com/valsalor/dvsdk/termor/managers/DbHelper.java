/*
 * SQLite helper for the queued tracking-event table, at schema version 1.
 */
package com.valsalor.dvsdk.termor.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of queued tracking events: one row an event, the event serialized.
 */
public class DbHelper extends SQLiteOpenHelper {
    static final String TABLE = "requests";
    static final String COLUMN_ID = "id";
    static final String COLUMN_EVENT = "event";

    public DbHelper(Context context) {
        super(context, "tracking_requests.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Ids come from AUTOINCREMENT, so a deleted row's id is not handed out again;
        // RequestService uses these ids as request ids.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_EVENT + " BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every queued event rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
