/*
 * Singleton that starts a throttled background update query: a check runs only when the stored
 * last-tip time is older than the interval and no check is in flight. The checking flag is static
 * and shared with AutoUpdateCallback and CheckTimeoutTask. Whichever of them runs first clears it,
 * so a late result or a late timeout does nothing.
 */
package com.qihoo.updatesdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.update.UpdateCallback;
import com.qihoo.update.UpdateManager;
import com.qihoo.util.DebugLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class AutoUpdateChecker {
    /**
     * 3 seconds in debug builds, otherwise 12 h, which is 43,200,000 ms.
     */
    private static final long checkIntervalMs = DebugLog.isDebug() ? 3 * 1000 : 12 * 60 * 60 * 1000;

    private static final AutoUpdateChecker instance = new AutoUpdateChecker();

    public static AutoUpdateChecker getInstance() {
        return instance;
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    int taskId;
    static final AtomicBoolean checking = new AtomicBoolean(false);
    final Runnable timeoutTask = new CheckTimeoutTask(this);

    public void checkUpdate(Context context, String pkgName) {
        // shouldShowTip is evaluated first and stores the current time whenever it returns true.
        if (TipHelper.shouldShowTip(checkIntervalMs) && !checking.get()) {
            taskId = UpdateManager.getInstance().addTask(pkgName, callback);
            UpdateManager.getInstance().startTask(context, taskId);
            // Any earlier pending timeout is dropped so that only one 3-second timeout is ever
            // queued.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 3 * 1000);
            checking.set(true);
        }
    }

    private final UpdateCallback callback = new AutoUpdateCallback(this);
}
