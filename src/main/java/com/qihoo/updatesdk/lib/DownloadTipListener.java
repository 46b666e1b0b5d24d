package com.qihoo.updatesdk.lib;

import android.text.TextUtils;

import com.qihoo.download.DownloadListener;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.ContextHolder;
import com.qihoo.util.PackageUtils;
import com.qihoo.util.notify.NotificationHelper;

import java.io.File;

/**
 * Mirrors download progress and outcome as notifications labelled with the host app's name,
 * falling back to a fixed label when no name is found.
 */
public class DownloadTipListener implements DownloadListener {
    private String appName = "调试应用";

    public DownloadTipListener(String pkgName) {
        String name = PackageUtils.getAppName(ContextHolder.getContext(), pkgName);
        if (!TextUtils.isEmpty(name)) {
            appName = name;
        }
    }

    /**
     * Starts at -1 so the first progress event always posts a notification; later events post only
     * when the whole percentage changes.
     */
    int lastProgress = -1;

    @Override
    public void onProgress(DownloadTask task) {
        if (task != null && task.totalBytes != 0) {
            // 100L forces long arithmetic so that large byte counts don't overflow; for example,
            // 512 of 2048 bytes gives 25. The totalBytes check above prevents a division by zero.
            int progress = (int)(100L * task.downloadedBytes / task.totalBytes);
            if (lastProgress != progress) {
                NotificationHelper.showProgress(ContextHolder.getContext(), appName, progress, 100);
                lastProgress = progress;
            }
        }
    }

    @Override
    public void onComplete(DownloadTask task, boolean success) {
        // Success is reported only when the download succeeded and its file exists on disk.
        if (success) {
            if (task != null && task.path != null) {
                File file = new File(task.path);
                NotificationHelper.showResult(ContextHolder.getContext(), appName, file.exists());
            } else {
                NotificationHelper.showResult(ContextHolder.getContext(), appName, false);
            }
        } else {
            NotificationHelper.showResult(ContextHolder.getContext(), appName, false);
        }
    }
}
