/*
 * Sends action 2 to the activity, which falls to the default branch of dispatchAction and only
 * finishes; buildUpdateView hides this button.
 */
package com.qihoo.updatesdk.lib;

import android.view.View;

/*package*/class NegativeClickListener implements View.OnClickListener {
    final UpdateTipDialogActivity activity;

    /*package*/
    NegativeClickListener(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.handleAction(2);
    }
}
