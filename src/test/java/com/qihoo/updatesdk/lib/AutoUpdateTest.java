package com.qihoo.updatesdk.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qihoo.download.DownloadManager;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Before AutoUpdateChecker loads, so that its interval is 3 s.
        UpdateHelper.getInstance().setDebugMode(true);
        AutoUpdateChecker.checking.set(false);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    String nextType() throws Exception {
        Intent intent = host.nextActivity();
        return intent == null ? null : intent.getStringExtra("update_type");
    }

    @Test
    public void newerVersionOpensUpdateDialogOnceWithinTheInterval() throws Exception {
        UpdateHelper.getInstance().autoUpdate(Host.PKG);
        Intent intent = host.nextActivity();
        UpdateTipDialogActivity activity = Host.start(intent).get();
        assertEquals("发现新版本，2.0来啦", activity.updateView.getTitleTextView().getText().toString());

        UpdateHelper.getInstance().autoUpdate(Host.PKG);
        assertFalse(AutoUpdateChecker.checking.get());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void noDialogWhileThatDownloadRuns() throws Exception {
        Host.proxy(host.hang("HTTP/1.1 200 OK\r\nContent-Length: 99999\r\n\r\nAB"));
        String url = "http://update.example/v2.apk";
        DownloadTask running = DownloadManager.getInstance().download(url, Host.savePath(url), null);
        assertTrue(Host.await(() -> host.held.size() > 1));
        Host.proxy(host.server.port());
        UpdateHelper.getInstance().autoUpdate(Host.PKG);
        assertTrue(Host.await(() -> !AutoUpdateChecker.checking.get()));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        DownloadManager.getInstance().cancel(running);
    }

    @Test
    public void unansweredQueryIsDroppedAfterThreeSeconds() throws Exception {
        Host.proxy(host.hang(""));
        UpdateHelper.getInstance().autoUpdate(Host.PKG);
        assertTrue(AutoUpdateChecker.checking.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(AutoUpdateChecker.checking.get());

        Host.proxy(host.server.port());
        Prefs.put("last_tip_update_time", 0L);
        UpdateHelper.getInstance().autoUpdate(Host.PKG);
        assertEquals("silent", nextType());
    }

    @Test
    public void updataHelperDoesTheSameAndRegistersListenersOnce() throws Exception {
        Field field = DownloadManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(DownloadManager.getInstance());
        int before = listeners.size();
        UpdataHelper helper = new UpdataHelper();
        helper.init(host.app, -1);
        helper.init(host.app, -1);
        assertEquals(before + 2, listeners.size());

        helper.manualUpdate(Host.PKG);
        assertEquals("manual", nextType());
        Prefs.put("last_tip_update_time", 0L);
        helper.autoUpdate(Host.PKG);
        assertEquals("silent", nextType());
    }
}
