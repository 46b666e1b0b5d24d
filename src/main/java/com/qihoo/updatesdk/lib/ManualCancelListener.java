/*
 * Finishes the host activity when the user cancels the query-status dialog, for example with the
 * back key, which then runs the activity's cleanup in onDestroy.
 */
package com.qihoo.updatesdk.lib;

import android.content.DialogInterface;

/*package*/class ManualCancelListener implements DialogInterface.OnCancelListener {
    final UpdateTipDialogActivity activity;

    /*package*/
    ManualCancelListener(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
