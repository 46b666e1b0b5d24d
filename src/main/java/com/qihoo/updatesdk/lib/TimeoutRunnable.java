/*
 * Fires 10 seconds after the query-status dialog appears, unless onQueryResult or onDestroy
 * removed it first. It then shows status 2, cancels the banner download and drops the update task.
 */
package com.qihoo.updatesdk.lib;

import com.qihoo.download.DownloadManager;
import com.qihoo.update.UpdateManager;

/*package*/class TimeoutRunnable implements Runnable {
    final UpdateTipDialogActivity activity;

    /*package*/
    TimeoutRunnable(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // queryView is set only in the manual flow, so this does nothing for a silent dialog.
        if (activity.queryView != null) {
            // query timed out
            activity.queryView.setQueryStatus(2);
            DownloadManager.getInstance().cancel(activity.downloadTask);
            UpdateManager.getInstance().removeTask(activity.taskId);
        }
    }
}
