/*
 * Carries a finished download from UpdateManager.onComplete to UpdateManager.install. It is posted
 * to the main looper from inside dispatch, so its first run comes after every listener and the
 * callback have returned; it then restarts itself on a new thread for the slow patch, hash and
 * file work.
 */
package com.qihoo.update;

import com.qihoo.download.model.DownloadTask;
import com.qihoo.product.ApkUpdateInfo;

/*package*/class InstallRunnable implements Runnable {
    final UpdateManager manager;
    final ApkUpdateInfo info;
    final DownloadTask task;

    /*package*/
    InstallRunnable(UpdateManager manager, ApkUpdateInfo info, DownloadTask task) {
        this.manager = manager;
        this.task = task;
        this.info = info;
    }

    /**
     * Set on the main thread before the thread starts, so the second run takes the install branch.
     */
    private boolean started;

    /**
     * Runs twice: on the main thread after every listener has heard of the download, whose file
     * install may delete, then on a background thread.
     */
    @Override
    public void run() {
        if (started) {
            manager.install(info, task);
        } else {
            started = true;
            new Thread(this).start();
        }
    }
}
