/*
 * Removes the manual update task whenever the query-status dialog is dismissed, including when
 * onQueryResult dismisses it to show the update dialog. taskId is still -1 if no task was added.
 */
package com.qihoo.updatesdk.lib;

import android.content.DialogInterface;

import com.qihoo.update.UpdateManager;

/*package*/class ManualDismissListener implements DialogInterface.OnDismissListener {
    final UpdateTipDialogActivity activity;

    /*package*/
    ManualDismissListener(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog) {
        UpdateManager.getInstance().removeTask(activity.taskId);
    }
}
