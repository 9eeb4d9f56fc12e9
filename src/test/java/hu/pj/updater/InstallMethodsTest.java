/*
 * Tests the three install methods chosen by pref_updateMethod and ApkManager. "activity" hands the
 * APK to the system installer through ACTION_INSTALL_PACKAGE with a content URI. "api_method" uses
 * a PackageInstaller session whose outcome comes back through InstallationReceiver. "ext_app"
 * starts hu.pj.installer's own actions with a download URL. Each test starts MainActivity with
 * Notes 1.0 installed, clicks a row or details button, fakes the outcome on the device through
 * ShadowPackageManager, then sends the result or broadcast the app listens for and checks the
 * row's visible buttons and the latest toast. After each test, every activity opened through open
 * is destroyed and any catalogue override is cleared.
 */
package hu.pj.updater;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.install.ApkManager;
import app.prefs.PrefsManager;
import hu.pj.updater.receivers.InstallationReceiver;

public class InstallMethodsTest extends ServerTestBase {
    /**
     * Row positions in the default catalogue: Notes is row 0, Gallery row 1 and NoIcon row 2.
     */
    private static final int NOTES = 0, GALLERY = 1, NOICON = 2;
    /**
     * Controllers from open are kept here so close can destroy them and no activity outlives its
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        opened.forEach(ActivityController::destroy);
        // Clears any catalogue a test set, such as the one-app catalogue of
        // failedDownloadShowsTheError.
        server.setCatalogue(null);
    }

    private static ShadowPackageManager device() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static PackageInfo onDevice(String packageName, String version) {
        // The info is returned so a caller can change its flags and install it again, as
        // pendingAndFailedStatusesShowNoSuccess does.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        device().installPackage(info);
        return info;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private MainActivity start(String method, int rows) {
        // Notes 1.0 is always put on the device before MainActivity loads, and the method is set
        // in both the preferences and ApkManager.
        onDevice("com.example.notes", "1.0");
        PrefsManager.getInstance().putString("pref_updateMethod", method);
        ApkManager.getInstance().setUpdateMethod(method);
        MainActivity activity = open(MainActivity.class, null);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.getListView().getParent();
        // The wait requires both the end of refreshing and the expected row count, so the rows
        // reflect the finished load.
        waitFor(() -> !refresh.isRefreshing() && activity.getListAdapter().getCount() == rows);
        return activity;
    }

    private static View row(MainActivity activity, int position) {
        // Idling first runs pending list updates; getChildAt counts visible children, which match
        // positions only while the list is unscrolled and all rows fit.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getListView().getChildAt(position);
    }

    /** The row's visible buttons, e.g. "Start Remove". */
    private static String buttons(MainActivity activity, int position) {
        View row = row(activity, position);
        // Buttons are checked in the order install, start, update, remove, and only the shown ones
        // are joined with spaces, so a freshly installed app gives "Start Remove".
        return IntStream.of(R.id.installButton, R.id.startButton, R.id.updateButton, R.id.removeButton)
                .mapToObj(row::<Button>findViewById).filter(View::isShown)
                .map(Button::getText).collect(Collectors.joining(" "));
    }

    private static void click(MainActivity activity, int position, int button) {
        row(activity, position).findViewById(button).performClick();
    }

    private static void assertShown(MainActivity activity, int position, String buttons, int message) {
        assertEquals(buttons, buttons(activity, position));
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static byte[] served(String packageName) throws Exception {
        // Reads the stub APK stored for the package under stubs/data/apps, and tests compare it
        // with what the app handed on.
        return Files.readAllBytes(Paths.get("stubs/data/apps", packageName, "self.apk"));
    }

    private static void status(String packageName, int status) {
        Application app = RuntimeEnvironment.getApplication();
        // Sends InstallationReceiver an explicit broadcast with a status and a package name, as a
        // session result would, then idles so the receiver runs before the caller checks anything.
        app.sendBroadcast(new Intent(app, InstallationReceiver.class)
                .putExtra(EXTRA_STATUS, status).putExtra(EXTRA_PACKAGE_NAME, packageName));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemInstallerInstallsFromTheRowAndRemovesFromDetails() throws Exception {
        // FileProvider keeps the first test's cache folder for good (robolectric#8773)
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MainActivity activity = start("activity", 3);
        click(activity, GALLERY, R.id.installButton);
        // The download runs in the background, so the test waits until the installer intent has
        // been started for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        // Reading the intent's URI back through the ContentResolver must give exactly the served
        // APK bytes.
        assertArrayEquals(served("com.example.gallery"), activity.getContentResolver().openInputStream(started.intent.getData()).readAllBytes());
        // The package is put on the device before the result arrives, so the row refresh that
        // follows sees it installed.
        onDevice("com.example.gallery", "3.4");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertShown(activity, GALLERY, "Start Remove", R.string.install_success);

        activity.getListView().performItemClick(row(activity, GALLERY), GALLERY, 0);
        DetailsActivity details = open(DetailsActivity.class, shadowOf(activity).getNextStartedActivity());
        details.findViewById(R.id.removeButton).performClick();
        started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.intent.getAction());
        assertEquals(Uri.parse("package:com.example.gallery"), started.intent.getData());
        // The package is removed before the uninstall result, so the main row goes back to
        // "Install".
        device().removePackage("com.example.gallery");
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertShown(activity, GALLERY, "Install", R.string.delete_success);
        assertEquals(View.VISIBLE, details.findViewById(R.id.installButton).getVisibility());
        // Besides the row's toast, the details screen shows delete_success in a dialog and offers
        // Install again.
        assertEquals(details.getString(R.string.delete_success), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void packageInstallerChosenInSettingsUpdatesAndRemoves() throws Exception {
        MainActivity activity = start("activity", 3);
        // The method is switched while MainActivity is already open, and the next click must use
        // the session installer.
        PrefsManager.getInstance().putString("pref_updateMethod", "api_method");
        ApkManager.getInstance().setUpdateMethod("api_method");
        click(activity, NOTES, R.id.updateButton);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // A session appears only after the download finishes.
        waitFor(() -> !installer.getMySessions().isEmpty());
        assertEquals("com.example.notes", installer.getMySessions().get(0).getAppPackageName());
        // Before the session is filled, the APK is kept in the cache dir as the package name
        // followed by "_self.apk".
        assertArrayEquals(served("com.example.notes"), Files.readAllBytes(new File(activity.getCacheDir(), "com.example.notes_self.apk").toPath()));
        // Version 2.0 is installed before the success status, so the row stops offering Update.
        onDevice("com.example.notes", "2.0");
        status("com.example.notes", STATUS_SUCCESS);
        assertShown(activity, NOTES, "Start Remove", R.string.update_success);

        click(activity, NOTES, R.id.removeButton);
        device().removePackage("com.example.notes");
        // The removal outcome is delivered through the status receiver that the PackageInstaller
        // shadow recorded for this uninstall.
        shadowOf(installer).getLastUninstalledStatusReceiver("com.example.notes").sendIntent(activity, 0, new Intent()
                .putExtra(EXTRA_STATUS, STATUS_SUCCESS)
                .putExtra(EXTRA_PACKAGE_NAME, "com.example.notes"), null, null);
        assertShown(activity, NOTES, "Install", R.string.delete_success);
    }

    @Test
    public void installerAppOnceInstalledInstallsAndRemoves() throws Exception {
        MainActivity activity = start("ext_app", 3);
        // hu.pj.installer is installed after MainActivity started, and a success status for it
        // tells the app that the installer app is present.
        onDevice("hu.pj.installer", "2.3");
        status("hu.pj.installer", STATUS_SUCCESS);
        click(activity, NOICON, R.id.installButton);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("hu.pj.installer.action.INSTALL", started.getAction());
        // The intent's data is a URL that the installer app would download from, and opening it
        // must return the served bytes.
        assertArrayEquals(served("com.example.noicon"), new URL(started.getDataString()).openStream().readAllBytes());
        onDevice("com.example.noicon", "1.0.5");
        // With ext_app, this app learns of the install from the system's package-added broadcast
        // rather than from a status.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.noicon")));
        assertShown(activity, NOICON, "Start Remove", R.string.install_success);

        click(activity, NOICON, R.id.removeButton);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("hu.pj.installer.action.REMOVE", started.getAction());
        assertEquals(Uri.parse("package:com.example.noicon"), started.getData());
        device().removePackage("com.example.noicon");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.noicon")));
        assertShown(activity, NOICON, "Install", R.string.delete_success);
    }

    @Test
    public void startLaunchesTheAppAndReportsIt() {
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        MainActivity activity = start("activity", 3);
        // Notes gets a launcher activity here, so Start can open it, unlike in
        // DetailsActivityTest.
        device().addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        device().addIntentFilterForActivity(main, launcher);
        click(activity, NOTES, R.id.startButton);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        // Starting the app also sends a "Start" stat naming the package.
        waitFor(() -> server.stored("php/save_stat").stream().anyMatch(stat ->
                stat.get("type").getAsString().equals("Start") && stat.get("package").getAsString().equals("com.example.notes")));
    }

    @Test
    public void failedDownloadShowsTheError() {
        // A catalogue with a single app, a.b, for which the download fails.
        server.setCatalogue("{\"stages\":[\"stable\"],\"apps\":[{\"id\":\"a.b\",\"name\":\"B\",\"versions\":{\"stable\":\"1\"}}]}");
        MainActivity activity = start("activity", 1);
        click(activity, 0, R.id.installButton);
        // The progress dialog is replaced by the error dialog once the download ends.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.download_error_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void missingInstallerActivityShowsInstallationFailed() {
        // Here the installer app is present before MainActivity starts.
        onDevice("hu.pj.installer", "2.3");
        MainActivity activity = start("ext_app", 3);
        // With checkActivities on, starting an intent that no activity handles throws, so the
        // installer action fails and the row keeps "Install".
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, GALLERY, R.id.installButton);
        assertEquals(activity.getString(R.string.installationFailed), ShadowToast.getTextOfLatestToast());
        assertEquals("Install", buttons(activity, GALLERY));
    }

    @Test
    public void pendingAndFailedStatusesShowNoSuccess() {
        MainActivity activity = start("api_method", 3);
        click(activity, NOICON, R.id.installButton);
        waitFor(() -> !activity.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        String confirmAction = "android.content.pm.action.CONFIRM_INSTALL";
        // A fake system package installer, flagged as a system app and installed again so the
        // device holds the flag, owns an activity that handles the confirm action.
        PackageInfo system = onDevice("com.android.packageinstaller", "1");
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        device().installPackage(system);
        ComponentName confirm = new ComponentName("com.android.packageinstaller", "Confirm");
        device().addActivityIfNotPresent(confirm);
        device().addIntentFilterForActivity(confirm, new IntentFilter(confirmAction));
        // A pending-user-action status carries the confirm intent, which the app must start.
        activity.sendBroadcast(new Intent(activity, InstallationReceiver.class)
                .putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(confirmAction)));
        // A later failure for NoIcon must show no toast and leave its row at "Install".
        status("com.example.noicon", STATUS_FAILURE);
        assertEquals(confirmAction, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Install", buttons(activity, NOICON));
    }
}
