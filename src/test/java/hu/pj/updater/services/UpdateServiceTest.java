/*
 * Runs UpdateService and UpdateJobService under Robolectric against the server and checks when
 * notification id 1 is posted. oneShot() moves the default time zone so that the local time is a
 * chosen hour plus thirty minutes, because the one-shot check behaves differently at hours 0, 1
 * and 2. Plain starts run the service's scheduler, whose countdown the tests drive with
 * ShadowSystemClock, and settle() gives the background threads real time before a test asserts
 * that nothing was posted. tearDown restores the zone and the catalogue and stops the last
 * scheduler.
 */
package hu.pj.updater.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.prefs.PrefsManager;
import hu.pj.updater.MainActivity;
import hu.pj.updater.R;
import hu.pj.updater.ServerTestBase;

public class UpdateServiceTest extends ServerTestBase {
    /**
     * Captured once when the class loads so tearDown can restore the zone that oneShot changes.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private UpdateService service;

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        server.setCatalogue(null);
        if (service != null) {
            // Stops the scheduler's background work from running on into later tests.
            UpdateService.getScheduler(service).stop();
        }
    }

    /** Notes installed on the device at the given version. */
    private void notes(final String version) {
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A one-shot check with the clock's zone moved so that it is hour:30 now. */
    private void oneShot(final int hour) {
        final long day = 86400000L;
        // Example: at 10:00 UTC into the day (36000000 ms) and hour 1, the target is 5400000 ms,
        // so the offset is -30600000; adding a day gives 55800000 (+15:30), and 10:00 + 15:30 is
        // 1:30 local.
        final long offset = (hour * 60 + 30) * 60000L - System.currentTimeMillis() % day;
        // Normalising into 0 up to a day makes the offset non-negative and small enough for the
        // int raw offset.
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset % day + day) % day), "test"));
        Robolectric.buildService(UpdateService.class, UpdateService.createOneShotIntent(app, "test"))
                .create().startCommand(0, 1);
    }

    /** The sample catalogue with the updater at the installed 1.0. */
    private static void updaterCurrent() throws Exception {
        // Every "1.1" in the sample catalogue becomes "1.0", so the updater matches the installed
        // version.
        server.setCatalogue(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json")), "UTF-8")
                .replace("\"1.1\"", "\"1.0\""));
    }

    private Notification posted() {
        // The service always posts under id 1.
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        return shadowOf(nm).getNotification(1);
    }

    private static void settle() {
        // Polls for two seconds of real time while idling the looper, so work still in flight
        // would have posted before a "nothing posted" assert.
        final long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private void startPlain(final String interval) {
        PrefsManager.getInstance().putString("pref_interval_new", interval);
        // A start with no intent is a plain start that runs the interval scheduler.
        service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
        settle();
    }

    @Test
    public void oneShotAtHourOneNotifiesOfAnInstalledAppsUpdate() throws Exception {
        updaterCurrent();
        notes("1.0");
        oneShot(1);
        final Notification n = posted();
        assertEquals("hu.pj.updater.BASE_NOTIFICATION_CHANNEL", n.getChannelId());
        assertEquals(app.getString(R.string.update), n.actions[0].title);
        final Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MainActivity with UpdateService as the source extra.
        assertEquals("UpdateService", tap.getStringExtra("hu.pj.updater.services.extra.SOURCE"));
    }

    @Test
    public void hourZeroNotifiesOfAServerCountAboveZeroAndHourTwoOfANewerUpdater() {
        oneShot(0);
        // At hour 0 the first check posts.
        posted();
        nm.cancelAll();
        oneShot(0);
        // A second hour-0 check right after the first posts nothing.
        settle();
        assertEquals(0, shadowOf(nm).size());
        // At hour 2 the default catalogue's newer updater is enough to post.
        oneShot(2);
        posted();
    }

    @Test
    public void nothingPostsWhenAllIsCurrent() throws Exception {
        updaterCurrent();
        // Notes 2.0 and the current updater leave nothing to report at either hour.
        notes("2.0");
        oneShot(1);
        oneShot(2);
        settle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aShowingNotificationIsNotReplaced() {
        // Any other notification showing, here id 7, keeps the service from posting id 1.
        nm.notify(7, new Notification.Builder(app, "other").build());
        notes("1.0");
        oneShot(1);
        settle();
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void plainStartChecksEachIntervalAndASecondStartRestartsTheCountdown() {
        notes("1.0");
        // Trace with a five-minute interval: a restart at minute 4 moves the next check to minute
        // 9, so nothing is posted at minute 6 and the post comes at minute 10.
        startPlain("0:5");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        settle();
        service.onStartCommand(new Intent(app, UpdateService.class), 0, 2);
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        settle();
        assertEquals(0, shadowOf(nm).size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        posted();
        // a stopped scheduler's thread group takes a new scheduler's thread
        UpdateService.getScheduler(service).stop();
        settle();
        // startPlain replaces the service field, so tearDown stops this new scheduler.
        startPlain("0:5");
    }

    @Test
    public void screenOnChecksOnlyWhenOverAnHourPassed() {
        notes("1.0");
        // A ten-hour interval keeps the scheduler quiet, so only the screen-on broadcasts can
        // trigger checks here.
        startPlain("10:0");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        // Screen on at the start and again at 30 minutes posts nothing, because less than an hour
        // has passed.
        assertEquals(0, shadowOf(nm).size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // After 91 minutes in all, more than an hour has passed and screen on posts.
        posted();
        nm.cancelAll();
        service.onDestroy();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        // After onDestroy, screen on no longer triggers a check, even with more than an hour
        // passed.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void jobRunNotifiesAndFinishes() throws Exception {
        updaterCurrent();
        notes("1.0");
        final UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        // JobParameters has no public constructor, so the 13-argument one is called by reflection
        // with job id 1 and every other value null, zero or false; this breaks if the platform
        // changes that signature. True means the work continues in the background.
        assertTrue(job.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.fromComponentLists(new Class<?>[]{IBinder.class, String.class, int.class,
                        PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class,
                        boolean.class, boolean.class, Uri[].class, String[].class, Network.class},
                        new Object[]{null, null, 1, null, null, null, 0, false, false, false, null, null, null}))));
        // The job counts as finished only once it calls jobFinished, after its check has run.
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertEquals(app.getString(R.string.update), posted().actions[0].title);
    }
}
