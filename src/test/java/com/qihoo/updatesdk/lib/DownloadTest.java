package com.qihoo.updatesdk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.qihoo.download.DownloadManager;
import com.qihoo.util.HashUtils;
import com.qihoo.util.Prefs;
import com.qihoo.util.SizeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** A new update dialog whose download button was clicked. */
    UpdateTipDialogActivity click() throws Exception {
        UpdateTipDialogActivity activity = host.dialog();
        activity.updateView.getPositiveButton().performClick();
        return activity;
    }

    /** Waits for the system installer and gives the file that it was handed. */
    byte[] installed() throws Exception {
        Intent intent = host.nextActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        return Files.readAllBytes(Paths.get(intent.getData().getPath()));
    }

    String notification() {
        Bundle extras = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras;
        return extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    boolean downloading(String url) {
        return DownloadManager.getInstance().getTask(HashUtils.hash(url)) != null;
    }

    @Test
    public void downloadButtonDownloadsChecksAndInstalls() throws Exception {
        UpdateTipDialogActivity activity = click();
        assertTrue(activity.isFinishing());
        assertArrayEquals(host.newApk, installed());
        assertEquals(host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo()) + ": 下载完成", notification());
        assertEquals(1L, Prefs.get("stat_download_click_" + Host.PKG, 0L));
    }

    @Test
    public void mismatchedOrFailedDownloadInstallsNothing() throws Exception {
        UpdateTipDialogActivity activity = host.dialog();
        Files.write(host.file("v2.apk").toPath(), host.oldApk);
        activity.updateView.getPositiveButton().performClick();
        String url = activity.updateInfo.downloadUrl;
        File apk = new File(Host.savePath(url));
        assertTrue(Host.await(() -> !downloading(url) && !apk.exists()));

        Files.write(host.file("v2.apk").toPath(), host.newApk);
        activity = host.dialog();
        host.file("v2.apk").delete();
        activity.updateView.getPositiveButton().performClick();
        assertTrue(Host.await(() -> notification().endsWith("下载失败")));
        assertFalse(apk.exists());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionOpensSettingsAndDownloadsNothing() throws Exception {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateTipDialogActivity activity = click();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:" + Host.PKG, intent.getDataString());
        assertFalse(downloading(activity.updateInfo.getDownloadUrl()));
    }

    @Test
    public void clickWhileThatUpdateDownloadsDoesNothing() throws Exception {
        UpdateTipDialogActivity activity = host.dialog();
        String url = activity.updateInfo.getDownloadUrl();
        DownloadManager.getInstance().download(url, Host.savePath(url), null);
        activity.updateView.getPositiveButton().performClick();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.await(() -> !downloading(url)));
    }

    @Test
    public void patchIsShownAppliedToTheInstalledApkAndInstalled() throws Exception {
        host.app.getApplicationInfo().sourceDir = host.file("v1.apk").getPath();
        UpdateTipDialogActivity activity = host.dialog();
        assertEquals(SizeFormatter.format(host.newApk.length), Host.size(activity, 0).getText().toString());
        assertEquals(" " + SizeFormatter.format(activity.updateInfo.diffSize), Host.size(activity, 1).getText().toString());
        // Only the patch can be had now.
        host.file("v2.apk").delete();
        activity.updateView.getPositiveButton().performClick();
        assertArrayEquals(host.newApk, installed());
    }

    @Test
    public void patchThatDoesNotMatchFallsBackToTheFullApk() throws Exception {
        host.app.getApplicationInfo().sourceDir = host.file("v1.apk").getPath();
        host.install(1, host.file("v2.apk"));
        UpdateTipDialogActivity activity = click();
        assertArrayEquals(host.newApk, installed());
        assertFalse(new File(Host.savePath(activity.updateInfo.patchUrl)).exists());
    }

    @Test
    public void closeAndBackLeaveWithoutDownloading() throws Exception {
        UpdateTipDialogActivity activity = host.dialog();
        activity.updateView.getDialogTopCloseImg().performClick();
        assertTrue(activity.isFinishing());
        UpdateTipDialogActivity again = host.dialog();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(Host.await(again::isFinishing));
        assertFalse(downloading(again.updateInfo.getDownloadUrl()));
    }

    @Test
    public void closingWhileTheBannerDownloadsCancelsItAndLeavesNoFile() throws Exception {
        Host.proxy(host.hang("HTTP/1.1 200 OK\r\nContent-Length: 99999\r\n\r\nPNG"));
        UpdateHelper.getInstance().manualUpdate(Host.PKG);
        ActivityController<UpdateTipDialogActivity> controller = Host.start(host.nextActivity());
        File partial = new File(TipHelper.getTipImagePath() + ".part");
        assertTrue(Host.await(partial::exists));
        controller.destroy();
        assertFalse(partial.exists());
        assertFalse(downloading(TipHelper.BANNER_URL));
        host.stop();
        Thread.sleep(300);
        assertFalse(partial.exists() || TipHelper.isTipImageCached());
    }
}
