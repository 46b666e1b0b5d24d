/*
 * Runs on the main handler 3 seconds after an automatic check starts. If no result has cleared the
 * checking flag by then, it drops the pending update task and allows the next check.
 */
package com.qihoo.updatesdk.lib;

import com.qihoo.update.UpdateManager;

/*package*/class CheckTimeoutTask implements Runnable {
    final AutoUpdateChecker owner;

    /*package*/
    CheckTimeoutTask(AutoUpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (AutoUpdateChecker.checking.get()) {
            UpdateManager.getInstance().removeTask(owner.taskId);
            AutoUpdateChecker.checking.set(false);
        }
    }
}
