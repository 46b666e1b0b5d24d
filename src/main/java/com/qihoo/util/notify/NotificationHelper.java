package com.qihoo.util.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * One notification per app name, updated in place from progress to result.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "update_download";

    public static void showProgress(Context context, String appName, int progress, int max) {
        show(context, appName, builder(context).setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(100 * progress / max + "%").setProgress(max, progress, false).setOngoing(true));
    }

    public static void showResult(Context context, String appName, boolean success) {
        show(context, appName, builder(context)
                .setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                .setContentText(success ? "下载完成" : "下载失败").setAutoCancel(true));
    }

    private static Notification.Builder builder(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID);
    }

    private static void show(Context context, String appName, Notification.Builder builder) {
        manager(context).notify(appName.hashCode(), builder.setContentTitle(appName).build());
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
