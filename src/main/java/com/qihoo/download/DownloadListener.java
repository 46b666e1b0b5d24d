/*
 * Listeners hear progress once per chunk written and one completion per task that was not
 * cancelled.
 */
package com.qihoo.download;

import com.qihoo.download.model.DownloadTask;

/**
 * Told of every download on the main thread.
 */
public interface DownloadListener {
    void onProgress(DownloadTask task);

    void onComplete(DownloadTask task, boolean success);
}
