/*
 * Handles completion of the banner image download. If the file exists and the update view has
 * already been built, it decodes the image on the spot into the dialog's top banner.
 */
package com.qihoo.updatesdk.lib;

import android.graphics.BitmapFactory;

import com.qihoo.util.task.Task;
import com.qihoo.util.task.TaskCallback;

import java.io.File;

/*package*/class BannerImageCallback implements TaskCallback {
    final UpdateTipDialogActivity activity;

    /*package*/
    BannerImageCallback(UpdateTipDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onStart(Task task) {
        return false;
    }

    @Override
    public int onProgress(Task task) {
        return 0;
    }

    @Override
    public int onFinish(Task task, boolean success) {
        if (success && task != null && task.path != null) {
            File file = new File(task.path);
            // bannerLoaded becomes true only after showSilentDialog has built updateView. Before
            // that, buildUpdateView reads the cached file itself.
            if (file != null && file.exists() && activity.bannerLoaded.get()) {
                activity.updateView.setDialogTopBanner(BitmapFactory.decodeFile(task.path));
            }
        }
        return 0;
    }
}
