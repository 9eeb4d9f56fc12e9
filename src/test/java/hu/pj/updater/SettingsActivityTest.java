/*
 * Opens SettingsActivity the way a user does, through MainActivity's menu, and checks the
 * preference screen, the restart after a theme or language change, the background scheduling for
 * each method and interval, the manufacturer-specific protected-apps entry and the switch of
 * update method. open() runs before each test and is called again by a test that must change the
 * device first. choose() copies how the list dialog stores a value, and scheduled() turns
 * everything the app has scheduled into one short string, so the tests compare plain text.
 */
package hu.pj.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.takisoft.preferencex.TimePickerPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import app.install.ApkManager;

public class SettingsActivityTest extends ServerTestBase {

    private MainActivity main;
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0);
        // Building SettingsActivity from the intent the menu produced keeps any extras the main
        // screen put on it.
        final Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** As the list dialog does: the listener first, then the value is stored. */
    private void choose(final String key, final String value) {
        final ListPreference preference = fragment.findPreference(key);
        // When the listener rejects the value it is not stored, which is what the real dialog
        // does.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    private boolean statSent(final String type, final String value) {
        // Matches any stat saved on the server with that type and a "package" field equal to the
        // value; the language stat carries free text in that field.
        return server.stored("php/save_stat").stream().anyMatch(o ->
                o.get("type").getAsString().equals(type) && o.get("package").getAsString().equals(value));
    }

    /** The services started and stopped since the last call, the repeating alarms and the jobs. */
    private String scheduled() {
        final StringBuilder s = new StringBuilder();
        while (shadowOf(activity).getNextStartedService() != null) s.append(" start");
        while (shadowOf(activity).getNextStoppedService() != null) s.append(" stop");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only repeating alarms count, shown in whole minutes, so 3600000 ms becomes 60.
            if (alarm.getIntervalMs() > 0) s.append(" alarm ").append(alarm.getIntervalMs() / 60000);
        }
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            s.append(" job ").append(job.getIntervalMillis() / 60000);
        }
        // The trim drops the leading space, so nothing scheduled gives an empty string and one
        // service start gives "start".
        return s.toString().trim();
    }

    @Test
    public void showsEveryKeyAndAThemeOrLanguageRestartsTheMainScreenInIt() {
        for (String key : new String[] {"pref_theme", "pref_language", "pref_auto", "pref_interval_new",
                "pref_cron_method", "pref_updateMethod", "pref_dev_stage", "pref_email"}) {
            assertNotNull(key, fragment.getPreferenceScreen().findPreference(key));
        }
        // The protected-apps entry is absent on the default manufacturer.
        assertNull(fragment.getPreferenceScreen().findPreference("pref_protected"));

        // The baseline before any change: the AppTheme style and Hungarian locale.
        assertEquals(R.style.AppTheme, (int) shadowOf(main).callGetThemeResId());
        assertEquals("hu", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        choose("pref_theme", "AppThemeDark");
        choose("pref_language", "en");
        // The relaunch of SettingsActivity comes first and MainActivity second;
        // getNextStartedActivity consumes the intents in that order.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        final MainActivity restarted = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        assertEquals(R.style.AppThemeDark, (int) shadowOf(restarted).callGetThemeResId());
        assertEquals("en", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The stats are sent on background threads, so the test waits for both to reach the
        // server.
        waitFor(() -> statSent("ThemeSet", "AppThemeDark") && statSent("Debug", "new language is en"));
    }

    @Test
    public void autoSchedulesTheChosenMethodAndANewMethodOrIntervalReschedules() {
        final Preference auto = fragment.findPreference("pref_auto");
        final ListPreference method = fragment.findPreference("pref_cron_method");
        // The entry values of pref_cron_method are expected in this order: a service start, a
        // repeating alarm and a periodic job, each at the 60-minute default.
        final String[] expected = {"start", "alarm 60", "job 60"};
        for (int i = 0; i < 3; i++) {
            // setValue bypasses the change listener, so nothing is rescheduled until pref_auto is
            // toggled.
            method.setValue(method.getEntryValues()[i].toString());
            // The first click turns auto on and schedules the method; the second turns it off, and
            // each turn-off reports a service stop.
            auto.performClick();
            assertEquals(expected[i], scheduled());
            auto.performClick();
            assertEquals("stop", scheduled());
        }
        auto.performClick();
        assertEquals("job 60", scheduled());
        choose("pref_cron_method", "AlarmManager");
        // Choosing a new method with auto on cancels the pending job, since no "job" part remains,
        // and schedules the alarm; a service stop is also recorded.
        assertEquals("stop alarm 60", scheduled());

        final TimePickerPreference interval = fragment.findPreference("pref_interval_new");
        // Same pattern as choose, for the time picker: 2 hours 30 minutes gives 150 minutes.
        if (interval.callChangeListener(new TimePickerPreference.TimeWrapper(2, 30))) {
            interval.setTime(2, 30);
        }
        assertEquals("stop alarm 150", scheduled());
    }

    @Test
    public void onHuaweiTheProtectedAppsSettingOpensItsScreen() {
        // The manufacturer must be set before open() rebuilds the screens, because the entry is
        // only shown on this manufacturer.
        ShadowBuild.setManufacturer("HUAWEI");
        final ComponentName screen = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(screen);
        open();
        fragment.findPreference("pref_protected").performClick();
        assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void aNewUpdateMethodSwitchesTheApkManager() {
        choose("pref_updateMethod", "api_method");
        assertEquals("LollipopApkManager", ApkManager.getInstance().getClass().getSimpleName());
        // ApkManager is a static singleton, so the change would carry over into later tests.
        ApkManager.getInstance().setUpdateMethod("ext_app"); // the default again for later tests
    }
}
