/*
 * Runs one download on its own thread. It GETs the task's URL, streams the body into the partial
 * file while posting a progress event per chunk, then renames the file to task.path and posts a
 * single finish event with the outcome. Checking manager.isRunning before each read lets cancel
 * stop the transfer between chunks.
 */
package com.qihoo.download;

import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.DebugLog;
import com.qihoo.util.task.TaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*package*/class DownloadRunnable implements Runnable {
    final DownloadManager manager;
    final DownloadTask task;
    final TaskCallback callback;

    /*package*/
    DownloadRunnable(DownloadManager manager, DownloadTask task, TaskCallback callback) {
        this.manager = manager;
        this.task = task;
        this.callback = callback;
    }

    /**
     * Writes the partial file and renames it to task.path once the whole body has arrived.
     */
    @Override
    public void run() {
        // Creates the downloads folder before the file is opened for writing.
        File partial = new File(DownloadPaths.getInstance().getSavePath(task, true, true));
        boolean success = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // -1 when the server sends no length, which the success test below accepts as
                // complete.
                task.totalBytes = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of stream, ending the loop; each chunk of up to 8192
                    // bytes posts one progress event.
                    while (manager.isRunning(task) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        task.downloadedBytes += n;
                        manager.post(task, callback, false, false);
                    }
                }
                // A body cut short is a failure.
                success = manager.isRunning(task) && (task.totalBytes < 0 || task.downloadedBytes == task.totalBytes)
                        && partial.renameTo(new File(task.path));
            }
            conn.disconnect();
        } catch (IOException e) {
            DebugLog.log("download failed: " + e);
        }
        // Every failure, including a non-200 reply or an IOException, deletes the partial file.
        // The finish event is posted in all cases, and dispatch drops it if the task was
        // cancelled.
        if (!success) {
            partial.delete();
        }
        manager.post(task, callback, true, success);
    }
}
