/*
 * Public entry point for the update flows. init wires the shared context, logging, UpdateManager,
 * download listeners and dialog style, and must run before manualUpdate or autoUpdate, which check
 * the inited flag through DebugLog.checkState. Manual updates open the query dialog at once, while
 * automatic ones go through AutoUpdateChecker's throttle.
 */
package com.qihoo.updatesdk.lib;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.qihoo.download.DownloadManager;
import com.qihoo.update.UpdateManager;
import com.qihoo.updatesdk.ui.StyleManager;
import com.qihoo.util.ContextHolder;
import com.qihoo.util.DebugLog;

public class UpdateHelper {
    private static UpdateHelper mInstance = new UpdateHelper();

    public static UpdateHelper getInstance() {
        return mInstance;
    }

    private boolean inited = false;

    public void init(Context context, int topColor) {
        DebugLog.log("");
        this.inited = true;
        ContextHolder.init(context.getApplicationContext());
        DebugLog.init(context.getApplicationContext());
        UpdateManager.getInstance().init(ContextHolder.getContext());
        // UpdateManager is initialised before it is registered as a download listener. The tip
        // listener labels its notifications with the calling app's own package name.
        DownloadManager.getInstance().addListener(UpdateManager.getInstance());
        DownloadManager.getInstance().addListener(new DownloadTipListener(ContextHolder.getContext().getPackageName()));
        // -1 means no color was given and selects the built-in default.
        if (topColor == -1) {
            topColor = Color.parseColor("#0A93DB");
        }
        StyleManager.getInstance().init(ContextHolder.getContext(), topColor);
    }

    public void setDebugMode(boolean isDebugVersion) {
        DebugLog.setDebugMode(isDebugVersion);
    }

    public void manualUpdate(String pkgName) {
        DebugLog.checkState(this.inited);
        DebugLog.log("");
        // A null or empty package name is ignored without error.
        if (!TextUtils.isEmpty(pkgName)) {
            UpdateTipDialogActivity.startManual(ContextHolder.getContext(), pkgName);
        }
    }

    public void autoUpdate(String pkgName) {
        DebugLog.checkState(this.inited);
        DebugLog.log("");
        if (!TextUtils.isEmpty(pkgName)) {
            AutoUpdateChecker.getInstance().checkUpdate(ContextHolder.getContext(), pkgName);
        }
    }
}
