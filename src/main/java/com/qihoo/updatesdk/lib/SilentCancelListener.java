/*
 * Finishes the host activity when the update dialog is cancelled, so that onDestroy dismisses the
 * dialog and cancels any pending banner download.
 */
package com.qihoo.updatesdk.lib;

import android.content.DialogInterface;

/*package*/class SilentCancelListener implements DialogInterface.OnCancelListener {
    final UpdateTipDialogActivity activity;

    /*package*/
    SilentCancelListener(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
