/*
 * Helpers for Robolectric tests. await idles the main looper until a condition holds, with a time
 * limit. stats reads StatUtils' rows back as text, and recorded searches them. Inbox collects
 * handler message data and hands the entries out one by one in arrival order.
 */
package com.baidu.frontia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class TestSupport {

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) {
        // The limit is counted from the call. The condition is checked before each idle, so one
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Delivers messages already posted to the main looper, running their handlers on this
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The statistics records, each as "behavior_id result_code request response". */
    public static List<String> stats(Context context) {
        List<String> rows = new ArrayList<String>();
        // The file StatUtils writes; before any record is inserted it does not exist and the list
        // is empty.
        File file = context.getDatabasePath("frontia_stat.db");
        if (!file.exists()) {
            return rows;
        }
        String path = file.getPath();
        SQLiteDatabase db = null;
        Cursor c;
        try {
            // Read-only, on a connection separate from StatUtils' own.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery("SELECT behavior_id, result_code, request, response FROM behavior",
                    null);
        } catch (SQLiteException e) {
            // A worker thread is still creating the table: no records yet.
            if (db != null) {
                db.close();
            }
            return rows;
        }
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2) + " "
                    + c.getString(3));
        }
        c.close();
        db.close();
        return rows;
    }

    /** True when a record of the behavior with the code exists. */
    public static boolean recorded(Context context, String behaviorId, int code) {
        for (String row : stats(context)) {
            // The trailing space keeps code 20 from matching a row with code 200: "b 20 " is not a
            // prefix of "b 200 …".
            if (row.startsWith(behaviorId + " " + code + " ")) {
                return true;
            }
        }
        return false;
    }

    /** A Handler on the main looper that keeps the data of each message it gets. */
    public static class Inbox extends Handler {
        /**
         * Every message's data in arrival order; taken is the index of the next entry to hand out.
         */
        private final List<Bundle> received = new ArrayList<Bundle>();
        private int taken;

        public Inbox() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            received.add(msg.getData());
        }

        /** Waits for the next message and returns its data. */
        public Bundle next() {
            // Copied because the lambda needs an effectively final value. Data that has already
            // arrived is returned without waiting.
            final int seen = taken;
            await(() -> received.size() > seen);
            // Post-increment: hands out index taken, then moves on to the next one.
            return received.get(taken++);
        }
    }
}
