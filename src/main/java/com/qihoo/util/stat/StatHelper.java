package com.qihoo.util.stat;

import android.content.Context;

import com.qihoo.util.DebugLog;
import com.qihoo.util.Prefs;

public class StatHelper {
    public static void onDialogShown(Context context, String pkg) {
        count("stat_dialog_shown_" + pkg);
    }

    public static void onDownloadClick(Context context, String pkg) {
        count("stat_download_click_" + pkg);
    }

    private static void count(String key) {
        long count = (Long) Prefs.get(key, 0L) + 1;
        Prefs.put(key, count);
        DebugLog.log(key + "=" + count);
    }
}
