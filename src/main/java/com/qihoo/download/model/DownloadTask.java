/*
 * Mutable state of one download: created by DownloadManager, with byte counts advanced by its
 * download thread.
 */
package com.qihoo.download.model;

import com.qihoo.util.task.Task;

public class DownloadTask extends Task {
    public String url;
    /** HashUtils.hash(url): DownloadManager holds a running task under it. */
    public String key;
    /**
     * -1 when the server gives no content length.
     */
    public long totalBytes;
    public long downloadedBytes;
}
