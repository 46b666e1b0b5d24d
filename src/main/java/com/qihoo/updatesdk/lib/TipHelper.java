/*
 * Locates the cached top-banner image and throttles automatic update tips with a last-tip
 * timestamp kept in Prefs under a single key.
 */
package com.qihoo.updatesdk.lib;

import com.qihoo.download.DownloadPaths;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.HashUtils;
import com.qihoo.util.Prefs;

import java.io.File;
import java.util.Calendar;

public class TipHelper {
    public static final String BANNER_URL = "http://img.example/update_banner.png";

    public static String getTipImagePath() {
        // A throwaway task lets DownloadPaths compute the same save path that showManualDialog
        // passes to the real banner download.
        DownloadTask task = new DownloadTask();
        task.url = BANNER_URL;
        task.key = HashUtils.hash(BANNER_URL);
        task.path = DownloadPaths.getInstance().getSavePath(task, false, false);
        return task.path;
    }

    public static boolean isTipImageCached() {
        String path = getTipImagePath();
        File file = new File(path);
        return file != null && file.exists();
    }

    public static void saveLastTipTime(long time) {
        Prefs.put("last_tip_update_time", time);
    }

    public static boolean shouldShowTip(long interval) {
        long lastTime = (Long)Prefs.get("last_tip_update_time", 0L);
        long now = Calendar.getInstance().getTimeInMillis();
        // The comparison is strictly greater: with a 43,200,000 ms interval, a call exactly 12 h
        // later still returns false. The default of 0 makes the very first call return true.
        if ((now - lastTime) > interval) {
            // Only a true result records the time, so the interval always counts from the last tip
            // that was granted.
            Prefs.put("last_tip_update_time", now);
            return true;
        } else {
            return false;
        }
    }
}
