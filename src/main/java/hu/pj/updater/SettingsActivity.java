/*
 * Settings screen whose fragment reacts to preference changes: it reschedules background update
 * checks, sets the update method, or restarts the UI for theme and language. The scheduling
 * mechanism comes from "pref_cron_method": a started UpdateService, an alarm, or a periodic job on
 * LOLLIPOP and later. Interval, method and auto changes stop all three mechanisms before starting
 * the chosen one. The static startSelectedUpdateService starts the chosen mechanism from any
 * context and falls back to the alarm. The activity wraps its base context for locale and applies
 * the stored theme before super.onCreate.
 */
package hu.pj.updater;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;

import com.takisoft.preferencex.PreferenceFragmentCompat;
import com.takisoft.preferencex.TimePickerPreference;

import app.install.ApkManager;
import app.install.AppSettings;
import app.install.AppUtils;
import core.LocaleWrapper;
import app.install.ServerReporter;

import app.log.AppLog;

import app.prefs.PrefsManager;

import app.ui2.BaseActivity;

import hu.pj.updater.receivers.BootCompletedReceiver;
import hu.pj.updater.services.UpdateService;

import java.util.Objects;

public class SettingsActivity extends BaseActivity {

	public static final class SettingsFragment
			extends PreferenceFragmentCompat
			implements Preference.OnPreferenceChangeListener,
			Preference.OnPreferenceClickListener {

		/**
		 * Throws instead of returning null when the preference manager has no shared preferences.
		 */
		private SharedPreferences preferences() {
			return Objects.requireNonNull(getPreferenceManager().getSharedPreferences());
		}

		/**
		 * Clears the task and starts MainActivity fresh, then relaunches this activity with its
		 * own intent on top, so the user stays in settings under the new theme or language.
		 */
		private void restartMainActivity() {
			startActivity(new Intent(requireContext(), MainActivity.class)
					.addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TASK |
							Intent.FLAG_ACTIVITY_NEW_TASK));
			startActivity(requireActivity().getIntent());
		}

		/**
		 * Reads the stored interval, defaulting to "01:00". startUpdateService only logs that
		 * value.
		 */
		private void scheduleUpdates(final String type) {
			this.startUpdateService(
					preferences().getString("pref_interval_new", "01:00"),
					type);
		}

		private void startUpdateService(final String newValue, final String type) {
			AppLog.debug("SettingsActivity#startUpdateService::type -> " + type +
					"; newValue -> " + newValue);
			// A null type becomes the empty string, which matches no case, so nothing is started.
			switch (type != null ? type : "") {
				case "Scheduler":
					requireActivity().startService(new Intent(getContext(), UpdateService.class));
					break;
				case "AlarmManager":
					BootCompletedReceiver.setupAlarmManager(requireActivity());
					break;
				case "JobManager":
					// Below LOLLIPOP the job choice shows an error dialog instead of scheduling
					// anything.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						BootCompletedReceiver.schedulePeriodicJob(getContext());
					} else {
						new AlertDialog.Builder(getContext())
								.setTitle("Hiba")
								.setMessage(
									"Ennek a funkci\u00f3nak a haszn\u00e1lat\u00e1hoz \u00fajabb verzi\u00f3j\u00fa rendszer kell.")
								.setPositiveButton(android.R.string.ok, null)
								.show().setCanceledOnTouchOutside(false);
					}
					break;
			}
		}

		/**
		 * Cancels all three mechanisms whatever the current choice. The alarm is found only if
		 * request code 2, the intent and the flags match the ones used when it was set.
		 */
		private void stopUpdateService() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final JobScheduler jobScheduler = (JobScheduler) requireActivity()
						.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				if (jobScheduler != null) {
					jobScheduler.cancel(1);
				}
			}
			requireActivity().stopService(new Intent(getContext(), UpdateService.class));
			final AlarmManager alarmManager = (AlarmManager) requireActivity()
					.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				alarmManager.cancel(PendingIntent
						.getService(getContext(), 2,
								UpdateService.createOneShotIntent(getContext(), "AlarmManager"),
								BootCompletedReceiver.getServiceAlarmFlags()));
			}
		}

		/**
		 * Every path returns true, so the new value is always saved.
		 */
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			switch (preference.getKey()) {
				default:
					break;
				case "pref_updateMethod":
					ApkManager.getInstance().setUpdateMethod((String) newValue);
					break;
				case "pref_interval_minute":
				case "pref_interval_hour":
				case "pref_interval_new":
					// The old mechanism is stopped first so it does not keep running next to the
					// new one.
					this.stopUpdateService();
					AppLog.debug("newValue -> " + newValue +
							"; preference -> " + preference);
					// The picker's two fields are joined with a colon. The new time is stored first,
					// since the alarm and the job read the interval from the preferences.
					final TimePickerPreference.TimeWrapper picker = (TimePickerPreference.TimeWrapper) newValue;
					((TimePickerPreference) preference).setTime(picker.hour, picker.minute);
					// Hour and minute are not zero-padded: hour 9 and minute 5 give "9:5". This
					// string is only logged.
					this.startUpdateService(picker.hour + ":" + picker.minute,
							preferences().getString("pref_cron_method",
									"AlarmManager"));
					break;
				case "pref_theme":
					ServerReporter.saveStat(ServerReporter.StatAction.ThemeSet,
							(String) newValue, getContext());
					this.restartMainActivity();
					break;
				case "pref_auto":
					// On enable, the stored method is scheduled; on disable, all mechanisms are
					// stopped.
					if ((Boolean) newValue) {
						this.scheduleUpdates(preferences()
								.getString("pref_cron_method", "AlarmManager"));
					} else {
						this.stopUpdateService();
					}
					break;
				case "pref_cron_method":
					// The new method comes from newValue because the preference is not yet saved
					// while this listener runs.
					this.stopUpdateService();
					this.scheduleUpdates((String) newValue);
					break;
				case "pref_language":
					ServerReporter.saveStat(ServerReporter.StatAction.Debug,
							"new language is " + newValue, getContext());
					this.restartMainActivity();
					break;
			}

			return true;
		}

		@Override
		public boolean onPreferenceClick(final Preference p) {
			// Opens a fixed vendor system-manager activity by component name.
			AppUtils.startActivityIfResolvable(requireActivity(), new Intent()
					.setComponent(new ComponentName("com.huawei.systemmanager",
							"com.huawei.systemmanager.optimize.process." +
									"ProtectActivity")));
			return true;
		}

		@Override
		public <T extends Preference> T findPreference(
				final CharSequence key) {
			// A missing key throws here at once, so the chained listener calls in onCreate never
			// act on null.
			return Objects.requireNonNull(super.findPreference(key));
		}

		@Override
		public void onCreatePreferencesFix(final Bundle bundle, final String key) {
			this.setPreferencesFromResource(R.xml.settings, key);
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			this.findPreference("pref_theme").setOnPreferenceChangeListener(this);
			this.findPreference("pref_language").setOnPreferenceChangeListener(this);
			// the protected apps screen only exists on Huawei devices
			if (Build.MANUFACTURER.equals("HUAWEI")) {
				this.findPreference("pref_protected").setOnPreferenceClickListener(this);
			} else {
				// On other manufacturers the entry is removed, so its click listener is never set.
				this.getPreferenceScreen().removePreference(this.findPreference("pref_protected"));
			}

			this.findPreference("pref_auto").setOnPreferenceChangeListener(this);
			this.findPreference("pref_interval_new").setOnPreferenceChangeListener(this);
			this.findPreference("pref_cron_method").setOnPreferenceChangeListener(this);
			this.findPreference("pref_updateMethod").setOnPreferenceChangeListener(this);
		}
	}

	/**
	 * A null preference falls back to the alarm, and an unknown value starts nothing. Below
	 * LOLLIPOP the job choice is only logged as an error.
	 */
	public static void startSelectedUpdateService(final Context context) {
		String selected = PrefsManager.getInstance()
				.getStringOr("pref_cron_method", null);
		AppLog.debug("SettingsActivity#startSelectedUpdateService::selected => " +
				selected);
		if (selected == null) {
			selected = "AlarmManager";
		}
		switch (selected) {
			case "Scheduler":
				context.startService(new Intent(context, UpdateService.class));
				break;
			case "AlarmManager":
				BootCompletedReceiver.setupAlarmManager(context);
				break;
			case "JobManager":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					BootCompletedReceiver.schedulePeriodicJob(context);
				} else {
					AppLog.logWithPriority(Log.ERROR,
							"failed to start JobManager; required API -> " +
									Build.VERSION_CODES.LOLLIPOP +
									"; current API -> " + Build.VERSION.SDK_INT);
				}
				break;
		}
	}

	@Override
	protected void attachBaseContext(final Context newBase) {
		// The locale wrap has to happen here so resources load in the chosen language.
		super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		// The theme is set before super.onCreate so that views created from then on use it.
		this.setTheme(AppSettings.getTheme(this));
		super.onCreate(bundle);

		this.setContentView(R.layout.activity_settings);
	}
}
