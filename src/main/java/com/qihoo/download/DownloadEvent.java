/*
 * Carries one progress or completion report from a download thread to the main thread, where run
 * hands it to DownloadManager.dispatch, which decides whether it is still delivered.
 */
package com.qihoo.download;

import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.task.TaskCallback;

/*package*/class DownloadEvent implements Runnable {
    final DownloadManager manager;
    final DownloadTask task;
    final TaskCallback callback;
    /**
     * false means a progress report; success is read only when this is true.
     */
    final boolean finished;
    final boolean success;

    /*package*/
    DownloadEvent(DownloadManager manager, DownloadTask task, TaskCallback callback, boolean finished, boolean success) {
        this.manager = manager;
        this.task = task;
        this.callback = callback;
        this.finished = finished;
        this.success = success;
    }

    @Override
    public void run() {
        manager.dispatch(task, callback, finished, success);
    }
}
