/*
 * Receives the result of a background update query started by AutoUpdateChecker. When the first
 * returned package has an update and no download is registered for its URL, it opens the update
 * dialog in silent mode. When an update task finishes, it removes that task from UpdateManager.
 */
package com.qihoo.updatesdk.lib;

import com.qihoo.download.DownloadManager;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.product.ApkUpdateInfo;
import com.qihoo.update.UpdateCallback;
import com.qihoo.update.UpdateManager;
import com.qihoo.update.UpdateResult;
import com.qihoo.util.ContextHolder;
import com.qihoo.util.HashUtils;

/*package*/class AutoUpdateCallback implements UpdateCallback {
    final AutoUpdateChecker owner;

    /*package*/
    AutoUpdateCallback(AutoUpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public int onQueryResult(UpdateResult updateResult, Boolean[] result) {
        // Acts only while the shared checking flag is set. Clearing the flag and cancelling the
        // 3-second timeout here keeps CheckTimeoutTask from removing the task after a result has
        // arrived, and a result that comes after the timeout is ignored.
        if (AutoUpdateChecker.checking.get()) {
            AutoUpdateChecker.checking.set(false);
            owner.handler.removeCallbacks(owner.timeoutTask);
            // 服务器数据有更新
            if (updateResult != null && updateResult.updateInfos != null) {
                if (updateResult.updateInfos.size() > 0) {
                    ApkUpdateInfo info = updateResult.updateInfos.get(0);
                    // Download tasks are keyed by the hash of the download URL, the same key that
                    // PositiveClickListener checks before starting a download.
                    DownloadTask task = DownloadManager.getInstance().getTask(HashUtils.hash(info.getDownloadUrl()));
                    if (info.hasUpdate && task == null) {
                        UpdateTipDialogActivity.startSilent(ContextHolder.getContext(), updateResult.taskId, info);
                    }
                }
            }
        }
        // Sets result[0] and returns 2 on every path, including results that were ignored.
        result[0] = true;
        return 2;
    }

    @Override
    public void onTaskFinished(boolean compareMD5NotMatch, int taskId, UpdateResult updateResult, ApkUpdateInfo updateInfo) {
        UpdateManager.getInstance().removeTask(taskId);
    }
}
