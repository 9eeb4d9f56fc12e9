/*
 * Sends broadcasts through the Robolectric application and checks what the app's receivers
 * schedule: alarms, jobs or service starts depending on pref_auto and pref_cron_method, one-shot
 * checks when the user is present, the interval fallback across settings, and MultiReceiver's own
 * repeating chain and first-launch stat. unregistered() clears the static initialized flag before
 * each test so the receivers register afresh. broadcast() idles the main looper so the receivers
 * have run before any assertion.
 */
package hu.pj.updater.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.PrefsManager;
import hu.pj.updater.ServerTestBase;
import hu.pj.updater.services.UpdateJobService;
import hu.pj.updater.services.UpdateService;

public class BootCompletedReceiverTest extends ServerTestBase {
    /**
     * The custom action that drives MultiReceiver's repeat chain.
     */
    private static final String OWN = "hu.pj.updater.action.OWN";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final PrefsManager prefs = PrefsManager.getInstance();

    @Before
    public void unregistered() {
        // Without this reset the flag stays true after the first test and registration would be
        // skipped.
        ReflectionHelpers.setStaticField(BootCompletedReceiver.class, "initialized", false);
    }

    private void broadcast(final Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootWithAutoOnLeavesTheChosenMethodScheduled() {
        prefs.putBoolean("pref_auto", false);
        // With auto off, a boot schedules no alarm but must still register a dynamic receiver for
        // low battery.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_LOW)));

        prefs.putBoolean("pref_auto", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first alarm with a positive interval is the repeating one; one-time alarms have no
        // interval.
        final ScheduledAlarm repeating = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.interval > 0).findFirst().get();
        assertEquals(AlarmManager.ELAPSED_REALTIME, repeating.type);
        assertEquals(3600000, repeating.interval);
        // The default 3600000 ms (60 minutes) interval on the elapsed-realtime clock, first firing
        // one full interval from now.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, repeating.triggerAtTime);
        // The alarm's PendingIntent carries the one-shot flag as a boolean extra.
        assertTrue(shadowOf(repeating.operation).getSavedIntent()
                .getBooleanExtra("hu.pj.updater.services.extra.ONE_SHUT", false));
        assertEquals(3, alarms.getScheduledAlarms().stream().filter(alarm -> alarm.operation != null).count());

        prefs.putString("pref_cron_method", "JobManager");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The job is scheduled under id 1 and must target UpdateJobService.
        assertEquals(UpdateJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());

        prefs.putString("pref_cron_method", "Scheduler");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // The Scheduler method starts UpdateService with no extras, a plain start rather than a
        // one-shot check.
        assertNull(started.getExtras());
    }

    @Test // the service alarm starts the check at every interval, not only the first
    public void theServiceAlarmKeepsFiring() {
        prefs.putBoolean("pref_auto", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 2; i++) {
            // Each firing must start the service again; getNextStartedService consumes the intent,
            // so the second round sees only a new start.
            alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> alarm.interval > 0).findFirst().get());
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void userPresentStartsAOneShotCheckOnlyWithAutoOn() {
        prefs.putBoolean("pref_auto", false);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // With auto off, user presence starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        prefs.putBoolean("pref_auto", true);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shadowOf(app).getNextStartedService()
                .getBooleanExtra("hu.pj.updater.services.extra.ONE_SHUT", false));
    }

    @Test
    public void intervalFallsBackFromTheNewSettingToTheOlderOnesThenSixtyMinutes() {
        // Trace: with all three keys set, pref_interval_new "1:30" gives 90; once that is cleared,
        // pref_interval "2&0" gives 120; then pref_interval_minute "45" gives 45; with none left,
        // the default is 60.
        prefs.putString("pref_interval_new", "1:30");
        prefs.putString("pref_interval", "2&0");
        prefs.putString("pref_interval_minute", "45");
        final long[] minutes = new long[4];
        for (int i = 0; i < 4; i++) {
            BootCompletedReceiver.schedulePeriodicJob(app);
            minutes[i] = jobs.getPendingJob(1).getIntervalMillis() / 60000;
            // The keys are cleared in priority order after each read; the last entry only keeps
            // the array at four elements.
            prefs.putString(new String[]{"pref_interval_new", "pref_interval", "pref_interval_minute", ""}[i], null);
        }
        assertArrayEquals(new long[]{90, 120, 45, 60}, minutes);
    }

    @Test
    public void multiReceiverRunsTheOwnRepeatChainAndSendsTheFirstLaunchStat() {
        broadcast(new Intent(OWN));
        broadcast(new Intent(OWN).putExtra("hu.pj.updater.extra.CALL_NUMBER", 5)
                .putExtra("hu.pj.updater.extra.VERSION_NUMBER", 1));
        // Neither the bare action nor the one with call 5 and version 1 schedules anything.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        broadcast(new Intent(app, BootCompletedReceiver.MultiReceiver.class));
        // An explicit broadcast to MultiReceiver schedules the next call with call number -5
        // eleven minutes ahead; firing it gives -4 ten minutes ahead, so each step raises the call
        // by one and shortens the delay by one minute.
        assertNextCall(-5, 11);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNextCall(-4, 10);

        // init registers the dynamic receivers that handle the first-launch broadcast.
        BootCompletedReceiver.init(app);
        broadcast(new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH, Uri.parse("package:com.example.first")));
        // The stat is posted on a background thread, so the test waits for a FirstLaunch stat
        // naming the package URI.
        waitFor(() -> server.stored("php/save_stat").stream()
                .anyMatch(stat -> "FirstLaunch".equals(stat.get("type").getAsString())
                        && stat.toString().contains("package:com.example.first")));
    }

    private void assertNextCall(final int call, final int minutes) {
        final ScheduledAlarm next = alarms.getScheduledAlarms().get(0);
        assertEquals(call, shadowOf(next.operation).getSavedIntent().getIntExtra("hu.pj.updater.extra.CALL_NUMBER", 0));
        // triggerAtTime is compared with the wall clock, with one second of tolerance for the time
        // the test takes.
        assertEquals(System.currentTimeMillis() + minutes * 60000L, next.triggerAtTime, 1000);
    }
}
