package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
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
 * Does the host's part: an app that calls UpdateHelper, and Android starting the activity that the
 * SDK asks for. -Dpkg, -DversionCode (installed) and -Dmode=manual|auto pick the case.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String pkg = System.getProperty("pkg", "com.example.notes");
        UpdateServer server = new UpdateServer(new File("stubs/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = Integer.getInteger("versionCode", 1);
        shadowOf(app.getPackageManager()).installPackage(info);

        UpdateHelper.getInstance().init(app, -1);
        if ("auto".equals(System.getProperty("mode"))) {
            UpdateHelper.getInstance().autoUpdate(pkg);
        } else {
            UpdateHelper.getInstance().manualUpdate(pkg);
        }
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) {
            System.out.println("No dialog was asked for.");
        } else {
            Robolectric.buildActivity(UpdateTipDialogActivity.class, intent).setup();
            for (int i = 0; i < 40; i++) {
                settle();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("Dialog showing: " + dialog.isShowing());
            print(dialog.getWindow().getDecorView());
        }
        server.stop();
    }

    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            boolean struck = (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
            System.out.println("  " + text.getText() + (struck ? "   (struck through)" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
