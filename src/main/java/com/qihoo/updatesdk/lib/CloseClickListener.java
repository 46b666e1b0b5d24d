/*
 * Closes the host activity when the update dialog's close image is tapped; onDestroy then
 * dismisses the dialogs and cancels the banner download.
 */
package com.qihoo.updatesdk.lib;

import android.view.View;

/*package*/class CloseClickListener implements View.OnClickListener {
    final UpdateTipDialogActivity activity;

    /*package*/
    CloseClickListener(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }
}
