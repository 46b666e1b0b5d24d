package com.qihoo.updatesdk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.download.DownloadManager;
import com.qihoo.download.DownloadPaths;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.HashUtils;
import com.qihoo.util.Prefs;
import com.qihoo.util.SizeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.UpdateServer;

/** The stand-in serves version 2 of PKG and holds 1; the device runs 1 on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSdkTest {
    static final String PKG = "com.example.notes";
    static final String HANGING_BODY = "HTTP/1.1 200 OK\r\nContent-Length: 99999\r\n\r\nAB";
    Application app;
    final byte[] oldApk = new byte[60000];
    byte[] newApk;
    File dir;
    UpdateServer server;
    final List<Closeable> held = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        new Random(1).nextBytes(oldApk);
        newApk = oldApk.clone();
        newApk[500] ^= 1;
        dir = Files.createTempDirectory("catalogue").toFile();
        write("v1.apk", oldApk);
        write("v2.apk", newApk);
        write("update_banner.png", Files.readAllBytes(new File("stubs/data/update_banner.png").toPath()));
        write(PKG + ".properties", "versionCode=2\nversionName=2.0\nupdateLog=修复问题\napk=v2.apk\napk.1=v1.apk".getBytes("UTF-8"));
        server = new UpdateServer(dir);
        proxy(server.port());
        network(ConnectivityManager.TYPE_WIFI);
        install(1, file("v1.apk"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Before AutoUpdateChecker loads, so that its interval is 3 s.
        UpdateHelper.getInstance().setDebugMode(true);
        AutoUpdateChecker.checking.set(false);
        UpdateHelper.getInstance().init(app, -1);
        new File(TipHelper.getTipImagePath()).delete();
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
        for (Closeable closeable : held) {
            closeable.close();
        }
    }

    File file(String name) {
        return new File(dir, name);
    }

    void write(String name, byte[] data) throws IOException {
        Files.write(file(name).toPath(), data);
    }

    /** A negative type: no network. */
    void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    void install(int versionCode, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Points the proxy at a server that answers each connection with reply and then nothing more. */
    void hang(String reply) throws IOException {
        ServerSocket serverSocket = new ServerSocket(0);
        held.add(serverSocket);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    held.add(socket);
                    socket.getOutputStream().write(reply.getBytes());
                }
            } catch (IOException e) {
                // closed by tearDown
            }
        }).start();
        proxy(serverSocket.getLocalPort());
    }

    /** Idles the main looper until done, for at most 10 s. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    Intent nextActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static ActivityController<UpdateTipDialogActivity> start(Intent intent) {
        return Robolectric.buildActivity(UpdateTipDialogActivity.class, intent).setup();
    }

    UpdateTipDialogActivity manual() throws Exception {
        UpdateHelper.getInstance().manualUpdate(PKG);
        return start(nextActivity()).get();
    }

    /** The manual flow until the update dialog shows. */
    UpdateTipDialogActivity dialog() throws Exception {
        UpdateTipDialogActivity activity = manual();
        await(() -> activity.updateView != null);
        return activity;
    }

    static String status(UpdateTipDialogActivity activity) {
        return ((TextView) activity.queryView.getChildAt(1)).getText().toString();
    }

    static ImageView banner(UpdateTipDialogActivity activity) {
        return (ImageView) ((ViewGroup) activity.updateView.getChildAt(0)).getChildAt(0);
    }

    /** 0 the struck-through full size, 1 the size to download; null when hidden. */
    static String size(UpdateTipDialogActivity activity, int index) {
        TextView size = (TextView) ((ViewGroup) activity.updateView.getDialogBackgroundLayout().getChildAt(2)).getChildAt(index);
        return size.isShown() ? size.getText().toString() : null;
    }

    static String savePath(String url) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.key = HashUtils.hash(url);
        return DownloadPaths.getInstance().getSavePath(task, false, false);
    }

    static boolean downloading(String url) {
        return DownloadManager.getInstance().getTask(HashUtils.hash(url)) != null;
    }

    static void click(UpdateTipDialogActivity activity) {
        activity.updateView.getPositiveButton().performClick();
    }

    /** Waits for the system installer and gives the file that it was handed. */
    byte[] installed() throws Exception {
        Intent intent = nextActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        return Files.readAllBytes(new File(intent.getData().getPath()).toPath());
    }

    String notification() {
        Bundle extras = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras;
        return extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void newerVersionReplacesStatusWithUpdateDialogAndBanner() throws Exception {
        UpdateTipDialogActivity activity = manual();
        assertTrue(await(() -> activity.updateView != null && banner(activity).getDrawable() != null));
        assertFalse(activity.queryView.isShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("发现新版本，2.0来啦", activity.updateView.getTitleTextView().getText().toString());
        assertEquals("修复问题", activity.updateView.getContentTextView().getText().toString());
        assertNull(size(activity, 0));
        assertEquals(SizeFormatter.format(newApk.length), size(activity, 1));
        assertEquals(1L, Prefs.get("stat_dialog_shown_" + PKG, 0L));
    }

    @Test
    public void sameVersionShowsLatest() throws Exception {
        install(2, file("v2.apk"));
        UpdateTipDialogActivity activity = manual();
        assertTrue(await(() -> status(activity).equals("已经是最新版本")));
    }

    @Test
    public void noNetworkShowsNoNetworkWithoutQuery() throws Exception {
        network(-1);
        UpdateTipDialogActivity activity = manual();
        assertEquals("网络不可用，请检查网络设置", status(activity));
        assertEquals(-1, activity.taskId);
    }

    @Test
    public void unansweredQueryTimesOutAfterTenSeconds() throws Exception {
        hang("");
        UpdateTipDialogActivity activity = manual();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals("正在检查更新…", status(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("检查更新超时，请稍后再试", status(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offWifiTheTopIsAPlainBarInTheDefaultColour() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        UpdateTipDialogActivity activity = dialog();
        assertNull(activity.downloadTask);
        assertNull(banner(activity).getDrawable());
        assertEquals(0xFF0A93DB, ((GradientDrawable) banner(activity).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void emptyPackageOpensNothingAndCallsBeforeInitThrow() {
        UpdateHelper.getInstance().manualUpdate("");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertThrows(IllegalStateException.class, () -> new UpdateHelper().manualUpdate(PKG));
    }

    @Test
    public void autoUpdateOpensUpdateDialogOnceWithinTheInterval() throws Exception {
        UpdateHelper.getInstance().autoUpdate(PKG);
        assertEquals("silent", nextActivity().getStringExtra("update_type"));
        UpdateHelper.getInstance().autoUpdate(PKG);
        assertFalse(AutoUpdateChecker.checking.get());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void autoUpdateOpensNoDialogWhileThatDownloadRuns() throws Exception {
        hang(HANGING_BODY);
        String url = "http://update.example/v2.apk";
        DownloadTask running = DownloadManager.getInstance().download(url, savePath(url), null);
        assertTrue(await(() -> held.size() > 1));
        proxy(server.port());
        UpdateHelper.getInstance().autoUpdate(PKG);
        assertTrue(await(() -> !AutoUpdateChecker.checking.get()));
        assertNull(shadowOf(app).getNextStartedActivity());
        DownloadManager.getInstance().cancel(running);
    }

    @Test
    public void unansweredAutoQueryIsDroppedAfterThreeSeconds() throws Exception {
        hang("");
        UpdateHelper.getInstance().autoUpdate(PKG);
        assertTrue(AutoUpdateChecker.checking.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(AutoUpdateChecker.checking.get());
        proxy(server.port());
        Prefs.put("last_tip_update_time", 0L);
        UpdateHelper.getInstance().autoUpdate(PKG);
        assertEquals("silent", nextActivity().getStringExtra("update_type"));
    }

    @Test
    public void updataHelperDoesTheSameAndRegistersListenersOnce() throws Exception {
        Field field = DownloadManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(DownloadManager.getInstance());
        int before = listeners.size();
        UpdataHelper helper = new UpdataHelper();
        helper.init(app, -1);
        helper.init(app, -1);
        assertEquals(before + 2, listeners.size());
        helper.manualUpdate(PKG);
        assertEquals("manual", nextActivity().getStringExtra("update_type"));
        Prefs.put("last_tip_update_time", 0L);
        helper.autoUpdate(PKG);
        assertEquals("silent", nextActivity().getStringExtra("update_type"));
    }

    @Test
    public void downloadButtonDownloadsChecksAndInstalls() throws Exception {
        UpdateTipDialogActivity activity = dialog();
        click(activity);
        assertTrue(activity.isFinishing());
        assertArrayEquals(newApk, installed());
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + ": 下载完成", notification());
        assertEquals(1L, Prefs.get("stat_download_click_" + PKG, 0L));
    }

    @Test
    public void mismatchedOrFailedDownloadInstallsNothing() throws Exception {
        UpdateTipDialogActivity activity = dialog();
        write("v2.apk", oldApk);
        click(activity);
        String url = activity.updateInfo.downloadUrl;
        File apk = new File(savePath(url));
        assertTrue(await(() -> !downloading(url) && !apk.exists()));

        write("v2.apk", newApk);
        activity = dialog();
        file("v2.apk").delete();
        click(activity);
        assertTrue(await(() -> !downloading(url) && notification().endsWith("下载失败")));
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionOpensSettingsAndDownloadsNothing() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateTipDialogActivity activity = dialog();
        click(activity);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:" + PKG, intent.getDataString());
        assertFalse(downloading(activity.updateInfo.getDownloadUrl()));
    }

    @Test
    public void clickWhileThatUpdateDownloadsDoesNothing() throws Exception {
        UpdateTipDialogActivity activity = dialog();
        String url = activity.updateInfo.getDownloadUrl();
        DownloadManager.getInstance().download(url, savePath(url), null);
        click(activity);
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(await(() -> !downloading(url)));
    }

    @Test
    public void patchIsShownAppliedToTheInstalledApkAndInstalled() throws Exception {
        app.getApplicationInfo().sourceDir = file("v1.apk").getPath();
        UpdateTipDialogActivity activity = dialog();
        assertEquals(SizeFormatter.format(newApk.length), size(activity, 0));
        assertEquals(" " + SizeFormatter.format(activity.updateInfo.diffSize), size(activity, 1));
        // Only the patch can be had now.
        file("v2.apk").delete();
        click(activity);
        assertArrayEquals(newApk, installed());
    }

    @Test
    public void patchThatDoesNotMatchFallsBackToTheFullApk() throws Exception {
        app.getApplicationInfo().sourceDir = file("v1.apk").getPath();
        install(1, file("v2.apk"));
        click(dialog());
        assertArrayEquals(newApk, installed());
    }

    @Test
    public void closeAndBackLeaveWithoutDownloading() throws Exception {
        UpdateTipDialogActivity activity = dialog();
        activity.updateView.getDialogTopCloseImg().performClick();
        assertTrue(activity.isFinishing());
        UpdateTipDialogActivity again = dialog();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(await(again::isFinishing));
        assertFalse(downloading(again.updateInfo.getDownloadUrl()));
    }

    @Test
    public void closingWhileTheBannerDownloadsCancelsItAndLeavesNoFile() throws Exception {
        hang(HANGING_BODY);
        UpdateHelper.getInstance().manualUpdate(PKG);
        ActivityController<UpdateTipDialogActivity> controller = start(nextActivity());
        File partial = new File(TipHelper.getTipImagePath() + ".part");
        assertTrue(await(partial::exists));
        controller.destroy();
        assertFalse(partial.exists() || downloading(TipHelper.BANNER_URL));
        for (Closeable closeable : held) {
            closeable.close();
        }
        Thread.sleep(300);
        assertFalse(partial.exists() || TipHelper.isTipImageCached());
    }
}
