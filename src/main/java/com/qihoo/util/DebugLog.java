/*
 * A static logging switch. log writes to Logcat at debug level only after setDebugMode(true),
 * tagged with the package name once init runs. checkState throws IllegalStateException when given
 * false.
 */
package com.qihoo.util;

import android.content.Context;
import android.util.Log;

public class DebugLog {
    private static String tag = "updatesdk";
    private static boolean debug = false;

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void setDebugMode(boolean debug) {
        DebugLog.debug = debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void checkState(boolean inited) {
        if (!inited) {
            throw new IllegalStateException("call init before using the update SDK");
        }
    }
}
