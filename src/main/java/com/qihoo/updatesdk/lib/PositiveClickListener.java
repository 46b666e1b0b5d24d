/*
 * Starts the update download from the dialog's positive button and records the click.
 */
package com.qihoo.updatesdk.lib;

import android.view.View;

import com.qihoo.download.DownloadManager;
import com.qihoo.util.HashUtils;
import com.qihoo.util.stat.StatHelper;

/*package*/class PositiveClickListener implements View.OnClickListener {
    final UpdateTipDialogActivity activity;

    /*package*/
    PositiveClickListener(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // only start when no download for this package is running yet
        if (DownloadManager.getInstance().getTask(HashUtils.hash(activity.updateInfo.getDownloadUrl())) == null) {
            activity.handleAction(0);
            StatHelper.onDownloadClick(activity.appContext, activity.updateInfo.packageName);
        }
    }
}
