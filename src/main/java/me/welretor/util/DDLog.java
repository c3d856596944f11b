package me.welretor.util;

import android.util.Log;

/**
 * Error logging; a null message is logged as "null".
 */
public class DDLog {
    public static final String DEFAULT_TAG = "Welretor";

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }
}
