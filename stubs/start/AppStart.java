/*
 * AppStart: the start of the app here, where Robolectric plays Android. It starts the stand-in
 * server (stubs/stubserver) on a free loopback port with its sample data, points the app's
 * server setting (the hu.pj.updater.server property) at it, puts one sample app (Notes 1.0) on
 * the device, and starts the app as a launcher
 * would: the App from the manifest, then the activity the launcher intent names. It waits for
 * the list, prints what the screen shows and saves a screenshot to target/main-screen.png.
 * Not part of the test run; run it with
 *   mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static StubServer server;

    /**
     * Before the App starts, so that it finds the server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/data"));
        final String url = server.start(0);
        System.setProperty("hu.pj.updater.server", url);
        System.out.println("stand-in server: " + url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        installOnDevice("com.example.notes", "1.0");
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("hu.pj.updater");
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> launcher = (Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        final long end = System.currentTimeMillis() + 15000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() == 0)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("screen: " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            final StringBuilder row = new StringBuilder("row " + (i + 1) + ":");
            describe(list.getChildAt(i), row);
            System.out.println(row);
        }
        if (list.getChildCount() == 0) {
            System.out.println("no rows; empty view: " + describe(
                    activity.findViewById(android.R.id.empty), new StringBuilder()));
        }

        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File("target/main-screen.png");
        png.getParentFile().mkdirs();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Files.write(png.toPath(), bytes.toByteArray());
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * An app the device already has, as Android's package manager would list it.
     */
    private static void installOnDevice(final String packageName, final String versionName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The visible texts of a view tree, buttons marked as [name].
     */
    private static StringBuilder describe(final View view, final StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof Button) {
            out.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
