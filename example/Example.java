/*
 * Drives the update flow end to end under Robolectric. The JVM's HTTP proxy is pointed at a local
 * UpdateServer, and the shadow system reports Wi-Fi and an installed package. UpdateHelper then
 * runs a manual or auto check. The main looper is pumped while background threads work, the first
 * activity the SDK starts is built, and the visible texts of the latest dialog are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.updatesdk.lib.UpdateHelper;
import com.qihoo.updatesdk.lib.UpdateTipDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import stubs.UpdateServer;

/**
 * The host's part against the stand-in: an app that calls UpdateHelper, and Android starting the
 * activity that the SDK asks for. -Dpkg, -DversionCode (installed) and -Dmode=manual|auto.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String pkg = System.getProperty("pkg", "com.example.notes");
        UpdateServer server = new UpdateServer(new File("stubs/data"));
        // Both properties are set before UpdateHelper starts, so plain HTTP connections opened
        // afterwards go through the server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Defaults to 1 when -DversionCode is absent; package lookups for pkg then report this
        // versionCode as installed.
        info.versionCode = Integer.getInteger("versionCode", 1);
        shadowOf(app.getPackageManager()).installPackage(info);

        UpdateHelper.getInstance().init(app, -1);
        if ("auto".equals(System.getProperty("mode"))) {
            UpdateHelper.getInstance().autoUpdate(pkg);
        } else {
            UpdateHelper.getInstance().manualUpdate(pkg);
        }
        Intent intent = null;
        // Each of the 200 rounds idles the main looper and then sleeps 10 ms, so the loop lasts at
        // least two seconds. Idling runs the work the SDK posts to the main thread, and the sleep
        // lets its background threads progress.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first started activity is taken; once intent is set, later starts are left
            // unread.
            if (intent == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                // setup() takes the activity through create, start and resume, so a dialog it
                // shows in those steps is registered with ShadowDialog.
                Robolectric.buildActivity(UpdateTipDialogActivity.class, intent).setup();
            }
            Thread.sleep(10);
        }
        server.stop();
        if (intent != null) {
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
    }

    /**
     * Walks the view tree depth first and prints each TextView that is shown, which includes
     * Button labels since Button extends TextView. isShown also requires every ancestor to be
     * visible, so text inside a GONE parent is skipped, and the loop's instanceof test stops
     * recursion at leaf views.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
