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

    @Override
    public void run() {
        manager.install(info, task);
    }
}
