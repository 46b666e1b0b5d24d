/*
 * Hosts the update dialogs inside an activity whose own window is fully transparent, with the
 * update_type extra choosing the flow. Manual shows a QueryStatusView dialog, starts an update
 * task with this activity as callback plus a 10-second TimeoutRunnable, and swaps to the update
 * dialog when onQueryResult reports an update. Silent receives the task id and ApkUpdateInfo from
 * AutoUpdateCallback and shows the update dialog at once. The small listener classes read the
 * package-visible fields and call back into finish or handleAction. onDestroy removes the timeout,
 * cancels the banner download and dismisses both dialogs.
 */
package com.qihoo.updatesdk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qihoo.download.DownloadManager;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.product.ApkUpdateInfo;
import com.qihoo.update.InstallChecker;
import com.qihoo.update.UpdateCallback;
import com.qihoo.update.UpdateManager;
import com.qihoo.update.UpdateResult;
import com.qihoo.updatesdk.ui.QueryStatusView;
import com.qihoo.updatesdk.ui.StyleManager;
import com.qihoo.updatesdk.ui.UpdateDialogView;
import com.qihoo.util.DisplayUtils;
import com.qihoo.util.SizeFormatter;
import com.qihoo.util.net.NetworkUtils;
import com.qihoo.util.stat.StatHelper;
import com.qihoo.util.task.TaskCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateTipDialogActivity extends Activity implements UpdateCallback {
    /**
     * Records the tip time first, so a manual check also delays the next automatic one by the full
     * interval. Callers here pass the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startManual(Context context, String packageName) {
        TipHelper.saveLastTipTime(System.currentTimeMillis());
        Intent starter = new Intent(context, UpdateTipDialogActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra("update_type", "manual");
        starter.putExtra("package_name", packageName);
        context.startActivity(starter);
    }

    /**
     * diffSize is sent as its own extra, and onCreate copies it back onto the parcelled info.
     */
    public static void startSilent(Context context, int taskId, ApkUpdateInfo updateInfo) {
        Intent starter = new Intent(context, UpdateTipDialogActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra("update_type", "silent");
        starter.putExtra("task_id", taskId);
        starter.putExtra("update_info_text", updateInfo.updateLog);
        starter.putExtra("update_info_diff_size", updateInfo.diffSize);
        starter.putExtra("apkUpdateInfo", updateInfo);
        context.startActivity(starter);
    }

    Context appContext;
    private String updateType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyTheme runs before any dialog is built, so the activity window is already
        // transparent when a dialog appears.
        applyTheme();
        appContext = getApplicationContext();
        // The handler must exist before queryUpdate runs, because showManualDialog posts the
        // timeout on it.
        handler = new Handler(Looper.getMainLooper());
        updateType = getIntent().getStringExtra("update_type");
        if ("manual".equals(updateType)) {
            packageName = getIntent().getStringExtra("package_name");
            queryUpdate();
        } else if ("silent".equals(updateType)) {
            int taskIdExtra = getIntent().getIntExtra("task_id", -1);
            String updateInfoText = getIntent().getStringExtra("update_info_text");
            ApkUpdateInfo updateInfoExtra = getIntent().getParcelableExtra("apkUpdateInfo");
            long diffSize = getIntent().getLongExtra("update_info_diff_size", 0);

            // Both extras are required. Without them, or with any other update_type, no dialog is
            // shown at all.
            if (taskIdExtra != -1 && updateInfoExtra != null) {
                taskId = taskIdExtra;
                updateInfo = updateInfoExtra;
                updateInfo.diffSize = diffSize;
                showSilentDialog(taskId, updateInfoText, updateInfo);
            }
        }
    }

    private String packageName;

    private void queryUpdate() {
        showManualDialog();
        // The status dialog is already showing, so queryView exists for updateQueryStatus. Without
        // a network, status 3 is shown, no task is added and taskId stays -1, but the 10-second
        // timeout still runs.
        if (!NetworkUtils.isConnected()) {
            // no network
            updateQueryStatus(true, false, 3);
        } else {
            taskId = UpdateManager.getInstance().addTask(packageName, this);
            UpdateManager.getInstance().startTask(appContext, taskId);
        }
    }

    private Dialog manualDialog;
    QueryStatusView queryView;
    /**
     * Stays -1 until a task is added; ManualDismissListener, TimeoutRunnable and onTaskFinished
     * all remove the task by this value.
     */
    int taskId = -1;
    private Handler handler;

    private void showManualDialog() {
        manualDialog = new Dialog(this);
        Window window = manualDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature must come before setContentView, as Android requires.
        manualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        queryView = new QueryStatusView(this);
        manualDialog.setContentView(queryView);
        manualDialog.setOnCancelListener(new ManualCancelListener(this));
        manualDialog.setOnDismissListener(new ManualDismissListener(this));
        if (manualDialog != null && !manualDialog.isShowing()) {
            manualDialog.show();
        }
        // The banner is fetched only when it is not cached and the device is on Wi-Fi;
        // BannerImageCallback applies it once the update view exists.
        if (!TipHelper.isTipImageCached() && NetworkUtils.isWifi()) {
            downloadTask = DownloadManager.getInstance().download(TipHelper.BANNER_URL, TipHelper.getTipImagePath(), listener);
        }
        timeoutTask = new TimeoutRunnable(this);
        // 10,000 ms; onQueryResult and onDestroy both remove this callback.
        handler.postDelayed(timeoutTask, 10000);
    }

    private Runnable timeoutTask;

    /**
     * Nothing happens at all unless the status dialog is currently showing.
     */
    private void dismissDialog(boolean keepManualDialog, boolean closeActivity) {
        // keepManualDialog leaves the status dialog up, still showing its status; closeActivity
        // finishes the activity.
        if (manualDialog != null && manualDialog.isShowing()) {
            if (!keepManualDialog) {
                manualDialog.dismiss();
            }
            if (closeActivity) {
                finish();
            }
        }
    }

    private Dialog silentDialog;
    private String titleText;
    private String contentText;
    ApkUpdateInfo updateInfo;
    UpdateDialogView updateView;

    /**
     * Used by both flows: the silent flow calls it from onCreate, the manual flow from
     * onQueryResult after the status dialog has been dismissed. The title is built from
     * versionName, and the content text comes from the log text passed in.
     */
    private void showSilentDialog(int taskId, String infoText, ApkUpdateInfo updateInfo) {
        titleText = "发现新版本，" + updateInfo.versionName + "来啦";
        contentText = infoText;
        this.updateInfo = updateInfo;

        buildUpdateView();
        // Set only after updateView exists, so BannerImageCallback never works on a view that
        // hasn't been built; compareAndSet leaves it true on repeated calls.
        bannerLoaded.compareAndSet(false, true);

        silentDialog = new Dialog(this);
        Window window = silentDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFormat(PixelFormat.TRANSLUCENT);
        silentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        silentDialog.setContentView(updateView);
        silentDialog.setOnCancelListener(new SilentCancelListener(this));
        if (silentDialog != null && !silentDialog.isShowing()) {
            silentDialog.show();
            // The shown event is recorded only when the dialog was not already showing.
            StatHelper.onDialogShown(appContext, this.updateInfo.packageName);
        }
    }

    private void dismissSilentDialog() {
        if (silentDialog != null && silentDialog.isShowing()) {
            silentDialog.dismiss();
        }
    }

    private void buildUpdateView() {
        updateView = new UpdateDialogView(this);

        // A cached banner is decoded straight away. Otherwise the banner starts empty and may be
        // filled in later by BannerImageCallback.
        if (TipHelper.isTipImageCached()) {
            updateView.setDialogTopBanner(BitmapFactory.decodeFile(TipHelper.getTipImagePath()));
        } else {
            updateView.setDialogTopBanner(null);
        }

        updateView.getTitleTextView().setText(titleText);
        updateView.getContentTextView().setText(contentText);

        updateView.getDialogTopCloseImg().setOnClickListener(new CloseClickListener(this));

        // The negative button is hidden, but it is still wired to NegativeClickListener.
        updateView.getNegativeButton().setVisibility(View.GONE);
        updateView.getNegativeButton().setOnClickListener(new NegativeClickListener(this));

        String downloadSize = "";
        String fullSize = "";
        // With a patch, the full size is shown next to the diff size, which gets a leading space.
        // Without one, the full file size appears as the download size and the full-size text is
        // left empty.
        if (updateInfo.usesPatch()) {
            fullSize = SizeFormatter.format(updateInfo.fileSize);
            downloadSize = " " + SizeFormatter.format(updateInfo.diffSize);
        } else {
            downloadSize = SizeFormatter.format(updateInfo.fileSize);
        }
        updateView.setSizeText(fullSize, downloadSize);
        updateView.getPositiveButton().setOnClickListener(new PositiveClickListener(this));

        // 5 dp converted to pixels, used for the button padding and for two of the background's
        // style arguments.
        int padding = DisplayUtils.dpToPx(5.0F);
        StyleManager.getInstance().styleTitle(updateView.getTitleTextView());
        StyleManager.getInstance().styleContent(updateView.getContentTextView());
        StyleManager.getInstance().styleButton(updateView.getPositiveButton(), padding, padding, padding, padding);
        StyleManager.getInstance().styleButton(updateView.getNegativeButton(), padding, padding, padding, padding);
        StyleManager.getInstance().styleBackground(updateView.getDialogBackgroundLayout(), Color.WHITE, 0, 0, padding, padding);
    }

    private void applyTheme() {
        // Holo dialog theme without an action bar on API 14 and later, and the plain dialog theme
        // on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_Dialog);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Alpha 0 makes the activity's own window invisible, so only the dialogs are seen.
        params.alpha = 0;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onDestroy() {
        // The timeout is removed first so it cannot run against a finishing activity. downloadTask
        // is still null when no banner download was started.
        handler.removeCallbacks(timeoutTask);
        DownloadManager.getInstance().cancel(downloadTask);
        // Dismissing the status dialog here fires ManualDismissListener, which removes the update
        // task.
        dismissDialog(false, true);
        dismissSilentDialog();
        super.onDestroy();
    }

    DownloadTask downloadTask;
    /**
     * Becomes true once showSilentDialog has built updateView; BannerImageCallback reads it from
     * the download callback.
     */
    AtomicBoolean bannerLoaded = new AtomicBoolean(false);
    private TaskCallback listener = new BannerImageCallback(this);

    /**
     * Every button action closes the activity after dispatching, whether or not it started a
     * download.
     */
    final void handleAction(int action) {
        dispatchAction(action);
        finish();
    }

    private void dispatchAction(int action) {
        // Only action 0, sent by PositiveClickListener, starts a download; action 2 and any other
        // value do nothing here.
        switch (action) {
            case 0:
                startDownload();
                break;
            default:
                break;
        }
    }

    private void startDownload() {
        // Downloads only when InstallChecker returns a nonzero value for the package.
        if (InstallChecker.check(appContext, updateInfo.packageName, true) != 0) {
            UpdateManager.getInstance().download(updateInfo);
        }
    }

    /**
     * Update query status
     */
    private void updateQueryStatus(boolean keepManualDialog, boolean closeActivity,
                                   int status) {
        // queryView is null in the silent flow, so status updates are ignored there.
        if (queryView != null) {
            queryView.setQueryStatus(status);
            dismissDialog(keepManualDialog, closeActivity);
        }
    }

    @Override
    public int onQueryResult(UpdateResult updateResult, Boolean[] result) {
        // The timeout is cancelled first so TimeoutRunnable cannot overwrite the status once a
        // result has arrived.
        handler.removeCallbacks(timeoutTask);
        // 服务器数据有更新
        if (updateResult != null && updateResult.updateInfos != null) {
            // An empty list means there is no update.
            if (updateResult.updateInfos.size() > 0) {
                // 回调成功
                ApkUpdateInfo updateInfo = updateResult.updateInfos.get(0);

                if (updateInfo.hasUpdate) {
                    // Status -1 with keepManualDialog false dismisses the status dialog. That
                    // fires ManualDismissListener and removes the task before the update dialog
                    // takes its place.
                    updateQueryStatus(false, false, -1);
                    showSilentDialog(updateResult.taskId, updateInfo.updateLog, updateInfo);
                } else {
                    // No update: status 0 is shown, and the status dialog stays until the user
                    // cancels it.
                    updateQueryStatus(true, false, 0);
                }
            } else {
                updateQueryStatus(true, false, 0);
            }
        } else {
            // A null result with no network shows status 3, as queryUpdate does; otherwise it
            // shows status 0.
            if (!NetworkUtils.isConnected()) {
                // no network
                updateQueryStatus(true, false, 3);
            } else {
                // 服务器数据没有更新
                updateQueryStatus(true, false, 0);
            }
        }
        // Same reply as AutoUpdateCallback: result[0] is set to true and 2 is returned on every
        // path.
        result[0] = true;
        return 2;
    }

    @Override
    public void onTaskFinished(boolean compareMD5NotMatch, int taskId, UpdateResult updateResult, ApkUpdateInfo updateInfo) {
        // Removes the task by the field this.taskId, not by the taskId argument.
        UpdateManager.getInstance().removeTask(this.taskId);
    }
}
