package com.qihoo.updatesdk.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.download.DownloadPaths;
import com.qihoo.download.model.DownloadTask;
import com.qihoo.util.HashUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.UpdateServer;

/**
 * The host's part for the tests: the stand-in serves version 2 of PKG from a temp catalogue that
 * holds version 1 for patches; the device runs version 1 on Wi-Fi and may install packages.
 */
class Host {
    static final String PKG = "com.example.notes";
    final Application app = RuntimeEnvironment.getApplication();
    final File dir = Files.createTempDirectory("catalogue").toFile();
    final byte[] oldApk = new byte[60000];
    final byte[] newApk;
    final UpdateServer server;
    final List<Closeable> held = new CopyOnWriteArrayList<>();

    Host() throws IOException {
        new Random(1).nextBytes(oldApk);
        newApk = oldApk.clone();
        newApk[500] ^= 1;
        Files.write(file("v1.apk").toPath(), oldApk);
        Files.write(file("v2.apk").toPath(), newApk);
        Files.copy(Paths.get("stubs/data/update_banner.png"), file("update_banner.png").toPath());
        Files.write(file(PKG + ".properties").toPath(),
                "versionCode=2\nversionName=2.0\nupdateLog=修复问题\napk=v2.apk\napk.1=v1.apk\n".getBytes(StandardCharsets.UTF_8));
        server = new UpdateServer(dir);
        proxy(server.port());
        network(ConnectivityManager.TYPE_WIFI);
        install(1, file("v1.apk"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateHelper.getInstance().init(app, -1);
        new File(TipHelper.getTipImagePath()).delete();
    }

    File file(String name) {
        return new File(dir, name);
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

    /** A server that answers each connection with reply and then nothing more; gives its port. */
    int hang(String reply) throws IOException {
        ServerSocket serverSocket = new ServerSocket(0);
        held.add(serverSocket);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    held.add(socket);
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }).start();
        return serverSocket.getLocalPort();
    }

    void stop() throws IOException {
        server.stop();
        for (Closeable closeable : held) {
            closeable.close();
        }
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

    /** The manual flow until the update dialog shows. */
    UpdateTipDialogActivity dialog() throws InterruptedException {
        UpdateHelper.getInstance().manualUpdate(PKG);
        UpdateTipDialogActivity activity = start(nextActivity()).get();
        await(() -> activity.updateView != null);
        return activity;
    }

    static String status(UpdateTipDialogActivity activity) {
        return ((TextView) activity.queryView.getChildAt(1)).getText().toString();
    }

    static ImageView banner(UpdateTipDialogActivity activity) {
        return (ImageView) ((ViewGroup) activity.updateView.getChildAt(0)).getChildAt(0);
    }

    /** 0 the struck-through full size, 1 the size to download. */
    static TextView size(UpdateTipDialogActivity activity, int index) {
        return (TextView) ((ViewGroup) activity.updateView.getDialogBackgroundLayout().getChildAt(2)).getChildAt(index);
    }

    static String savePath(String url) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.key = HashUtils.hash(url);
        return DownloadPaths.getInstance().getSavePath(task, false, false);
    }
}
