/*
 * Receives one query's result from UpdateManager.deliver. There, result and info are null when the
 * query failed, compareMD5NotMatch is always false, the array holds false and the returned int is
 * unused.
 */
package com.qihoo.update;

import com.qihoo.product.ApkUpdateInfo;

/**
 * Both methods are called on the main thread, onQueryResult first.
 */
public interface UpdateCallback {
    int onQueryResult(UpdateResult updateResult, Boolean[] result);

    void onTaskFinished(boolean compareMD5NotMatch, int taskId, UpdateResult updateResult, ApkUpdateInfo updateInfo);
}
