/*
 * Holds one query from UpdateManager.addTask until delivery. startTask sets context and runs it on
 * a new thread, where it queries; it then posts itself to the main looper and calls deliver.
 */
package com.qihoo.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/*package*/class QueryTask implements Runnable {
    final UpdateManager manager;
    final int taskId;
    final String pkg;
    final UpdateCallback callback;
    Context context;
    /**
     * Null when the query failed for any reason.
     */
    UpdateResult result;
    private boolean queried;

    /*package*/
    QueryTask(UpdateManager manager, int taskId, String pkg, UpdateCallback callback) {
        this.manager = manager;
        this.taskId = taskId;
        this.pkg = pkg;
        this.callback = callback;
    }

    /**
     * Runs twice: first on a background thread to query, then on the main thread to deliver.
     */
    @Override
    public void run() {
        if (queried) {
            manager.deliver(this);
        } else {
            result = manager.query(context, pkg, taskId);
            // Set before posting, so the main-thread run takes the deliver branch.
            queried = true;
            new Handler(Looper.getMainLooper()).post(this);
        }
    }
}
