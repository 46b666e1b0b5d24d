package com.qihoo.updatesdk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qihoo.util.Prefs;
import com.qihoo.util.SizeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ManualUpdateTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    UpdateTipDialogActivity manual() throws Exception {
        UpdateHelper.getInstance().manualUpdate(Host.PKG);
        return Host.start(host.nextActivity()).get();
    }

    @Test
    public void newerVersionReplacesStatusWithUpdateDialogAndBanner() throws Exception {
        UpdateTipDialogActivity activity = manual();
        assertTrue(Host.await(() -> activity.updateView != null && Host.banner(activity).getDrawable() != null));
        assertFalse(activity.queryView.isShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("发现新版本，2.0来啦", activity.updateView.getTitleTextView().getText().toString());
        assertEquals("修复问题", activity.updateView.getContentTextView().getText().toString());
        assertEquals(SizeFormatter.format(host.newApk.length), Host.size(activity, 1).getText().toString());
        assertFalse(Host.size(activity, 0).isShown());
        assertEquals(1L, Prefs.get("stat_dialog_shown_" + Host.PKG, 0L));
    }

    @Test
    public void sameVersionShowsLatest() throws Exception {
        host.install(2, host.file("v2.apk"));
        UpdateTipDialogActivity activity = manual();
        assertTrue(Host.await(() -> Host.status(activity).equals("已经是最新版本")));
    }

    @Test
    public void noNetworkShowsNoNetworkWithoutQuery() throws Exception {
        host.network(-1);
        UpdateTipDialogActivity activity = manual();
        assertEquals("网络不可用，请检查网络设置", Host.status(activity));
        assertEquals(-1, activity.taskId);
    }

    @Test
    public void unansweredQueryTimesOutAfterTenSeconds() throws Exception {
        Host.proxy(host.hang(""));
        UpdateTipDialogActivity activity = manual();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals("正在检查更新…", Host.status(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("检查更新超时，请稍后再试", Host.status(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offWifiTheTopIsAPlainBarInTheDefaultColour() throws Exception {
        host.network(ConnectivityManager.TYPE_MOBILE);
        UpdateTipDialogActivity activity = host.dialog();
        assertNull(activity.downloadTask);
        assertNull(Host.banner(activity).getDrawable());
        assertEquals(0xFF0A93DB, ((GradientDrawable) Host.banner(activity).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void emptyPackageOpensNothingAndCallsBeforeInitThrow() {
        UpdateHelper.getInstance().manualUpdate("");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertThrows(IllegalStateException.class, () -> new UpdateHelper().manualUpdate(Host.PKG));
        assertThrows(IllegalStateException.class, () -> new UpdataHelper().autoUpdate(Host.PKG));
    }
}
