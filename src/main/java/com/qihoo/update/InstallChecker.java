/*
 * Tells whether this app may start package installs, returning 1 or 0, and can open the system
 * screen that grants the permission.
 */
package com.qihoo.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class InstallChecker {
    /**
     * 0 when this app may not install packages; openSettings then opens the screen that allows it.
     */
    public static int check(Context context, String pkg, boolean openSettings) {
        // Below Android 8.0 there is no per-app install permission to check, so the result is
        // always 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            if (openSettings) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + pkg));
                // NEW_TASK is needed because the context may not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return 0;
        }
        return 1;
    }
}
