/*
 * Checks the startup self-update flow, in which MainActivity compares the catalogue's versions for
 * hu.pj.updater and hu.pj.installer with the device and asks through an alert dialog. reset runs
 * both before and after each test: it clears the UpdateHelper and ApkManager singletons and
 * FileProvider's static cache by reflection, turns the unknown-sources permission off and restores
 * the default catalogue, so every test starts from nothing. Each test waits for one exact dialog
 * message, then usually presses the positive button and checks the install that follows.
 */
package hu.pj.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.install.ApkManager;
import app.install.UpdateHelper;

public class SelfUpdateTest extends ServerTestBase {

    @Before
    @After
    public void reset() {
        ReflectionHelpers.setStaticField(UpdateHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApkManager.class, "instance", null);
        // FileProvider keeps its path strategies in a static map; clearing it drops entries built
        // for an earlier test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        server.setCatalogue(null);
    }

    private static MainActivity start(boolean unknownSources) {
        // Controls whether the app may request package installs from unknown sources before the
        // activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(unknownSources);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void updaterVersion(String version) {
        // Both apps are unlisted; the updater gets the given version and the installer is always
        // offered at 2.3.
        server.setCatalogue("{\"stages\":[\"stable\"],\"apps\":[{\"id\":\"hu.pj.updater\",\"listed\":false,\"versions\":"
                + "{\"stable\":\"" + version + "\"}},{\"id\":\"hu.pj.installer\",\"listed\":false,\"versions\":{\"stable\":\"2.3\"}}]}");
    }

    private static void waitForMessage(int id, Object... args) {
        // Formats the resource with the same arguments the app uses, so the comparison below is an
        // exact full-text match.
        String text = RuntimeEnvironment.getApplication().getString(id, args);
        // The null check comes first because no dialog may exist yet while the check is still
        // running.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerUpdaterIsOfferedAndYesInstallsTheDownloadedApk() throws Exception {
        MainActivity activity = start(true);
        waitForMessage(R.string.self_update_question, "1.1");
        answerYes();
        // peek leaves the intent in place so that the next line can take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The content URI must serve exactly the bytes of the APK file kept under stubs/data.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apps/hu.pj.updater/self.apk").toPath()),
                activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void sameVersionMenuSaysUpToDate() {
        updaterVersion("1.0");
        MainActivity activity = start(true);
        // With the updater current, the first prompt to appear is the one about the installer app,
        // and it must be waited out before the menu is used.
        waitForMessage(R.string.installInstallerApp);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_app_update, 0);
        waitForMessage(R.string.message_app_updated);
    }

    @Test
    public void failedCheckShowsTheErrorText() throws Exception {
        // Stopping the server makes the check fail with an I/O error; the finally block restarts
        // it on the same port, read back from the system property, so later tests still reach it.
        server.stop();
        try {
            start(true);
            waitForMessage(R.string.error_undetermined_io);
        } finally {
            server.start(URI.create(System.getProperty("hu.pj.updater.server")).getPort());
        }
    }

    @Test
    public void installerPromptForAnAbsentInstallerAndYesInstallsIt() {
        updaterVersion("1.0");
        PackageInstaller installer = start(true).getPackageManager().getPackageInstaller();
        waitForMessage(R.string.installInstallerApp);
        answerYes();
        // The install runs through a PackageInstaller session, so the test waits for one to
        // appear.
        waitFor(() -> !installer.getAllSessions().isEmpty());
        assertEquals("hu.pj.installer", installer.getAllSessions().get(0).getAppPackageName());
    }

    @Test
    public void installerPromptNamesANewerInstaller() {
        updaterVersion("1.0");
        // The installer 2.2 on the device is older than the catalogue's 2.3, so the prompt names a
        // newer installer, and it appears even with unknown sources off.
        MainActivityTest.installOnDevice("hu.pj.installer", "2.2");
        start(false);
        waitForMessage(R.string.newInstallerAvailable);
    }
}
