/*
 * A process-wide Context read by DownloadPaths and PatchConfig; it is null until init, so those
 * fail when used earlier.
 */
package com.qihoo.util;

import android.content.Context;

public class ContextHolder {
    private static Context context;

    public static void init(Context context) {
        ContextHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
