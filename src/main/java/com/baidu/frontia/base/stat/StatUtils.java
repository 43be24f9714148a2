/*
 * insertBehavior opens the database through StatDatabase, which creates the behavior table when
 * the file is first made, then inserts one row and closes it. The method is synchronized on the
 * class, so callers on different worker threads never open the file at the same time. end_time is
 * taken when the row is written, so end_time minus start_time spans the recorded call.
 */
package com.baidu.frontia.base.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps one record a call in the library's local database: which behavior ran, its result code,
 * the request and response texts, and when it started and ended.
 */
public class StatUtils {
    private static final String DB_NAME = "frontia_stat.db";

    private static final String TABLE = "behavior";

    public static synchronized void insertBehavior(Context context, String behaviorId,
            int resultCode, String request, String response, long startTime) {
        ContentValues values = new ContentValues();
        values.put("behavior_id", behaviorId);
        values.put("result_code", resultCode);
        values.put("request", request);
        values.put("response", response);
        values.put("start_time", startTime);
        values.put("end_time", System.currentTimeMillis());

        // A new helper per call, so the database is opened and closed for each record.
        StatDatabase db = new StatDatabase(context);
        db.getWritableDatabase().insert(TABLE, null, values);
        db.close();
    }

    private static class StatDatabase extends SQLiteOpenHelper {
        StatDatabase(Context context) {
            // Schema version 1. onCreate runs only when the database is first created.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " behavior_id TEXT, result_code INTEGER, request TEXT, response TEXT,"
                    + " start_time INTEGER, end_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
