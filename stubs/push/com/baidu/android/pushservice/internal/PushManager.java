/*
 * Stand-in for the client of the on-device push service, which can't be had here. It keeps what
 * the calls set, in memory, and answers each call with a broadcast to the context:
 *   action ACTION_RESPONSE ("com.baidu.android.pushservice.internal.RESPONSE"), with the extras
 *   "method"  the call answered: sdk_start_work, start_work, set_tags, del_tags, list_tags,
 *             enable_lbs or disable_lbs;
 *   "api_key" and "mode", as the last start was given them;
 *   "tags"    the tags now set, sorted (a String ArrayList);
 *   "lbs"     whether location-based push is on.
 * It binds to no server and delivers no messages.
 */
package com.baidu.android.pushservice.internal;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PushManager {
    public static final String ACTION_RESPONSE = "com.baidu.android.pushservice.internal.RESPONSE";

    private static String apiKey;
    private static int mode;
    private static final TreeSet<String> tags = new TreeSet<String>();
    private static boolean lbs;

    public static void sdkStartWork(Context context, String key, int startMode) {
        start(context, "sdk_start_work", key, startMode);
    }

    public static void startWork(Context context, int startMode, String key) {
        start(context, "start_work", key, startMode);
    }

    public static synchronized void setTags(Context context, List<String> added) {
        tags.addAll(added);
        answer(context, "set_tags");
    }

    public static synchronized void delTags(Context context, List<String> removed) {
        tags.removeAll(removed);
        answer(context, "del_tags");
    }

    public static void listTags(Context context) {
        answer(context, "list_tags");
    }

    public static synchronized void enableLbs(Context context) {
        lbs = true;
        answer(context, "enable_lbs");
    }

    public static synchronized void disableLbs(Context context) {
        lbs = false;
        answer(context, "disable_lbs");
    }

    private static synchronized void start(Context context, String method, String key,
            int startMode) {
        apiKey = key;
        mode = startMode;
        answer(context, method);
    }

    private static synchronized void answer(Context context, String method) {
        Intent intent = new Intent(ACTION_RESPONSE);
        intent.putExtra("method", method);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("mode", mode);
        intent.putStringArrayListExtra("tags", new ArrayList<String>(tags));
        intent.putExtra("lbs", lbs);
        context.sendBroadcast(intent);
    }
}
