/*
 * Main screen that lists the apks known to ApkManager, runs install, update, remove and launch
 * actions on them, and checks install permission and self-updates at start. setupSwipeRefresh
 * first shows the stored list, then starts a fetch whose callback feeds showApps. Swipe refresh
 * and the update button use the same loadApps path. Row actions first record the apk and action in
 * ApkManager, then call UpdateHelper or ApkManager. ApkManager reports back through onApkSelected,
 * which refreshes that item, the list and the shortcuts. The activity registers as an ApkManager
 * listener in onCreate and unregisters in onDestroy.
 */
package hu.pj.updater;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ArrayMapper;

import app.install.ApkManager;
import app.install.AppSettings;
import app.install.AppUtils;
import app.install.ServerReporter;
import app.install.UpdateHelper;

import app.diagnostics.DeviceIdentity;

import feedback.FeedbackDialog;

import hu.pj.sdk.services.SenderService;
import hu.pj.updater.receivers.BootCompletedReceiver;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import app.log.AppLog;

import app.report.Apk;

import app.prefs.PrefsManager;

import sendlog.SendLog;

import shortcuts.Shortcuts;

import app.ui.RefreshActivity;

import app.ui2.AboutActivity;

import app.util.SignatureMatcher;

import java.util.concurrent.TimeUnit;

public class MainActivity extends RefreshActivity<ApkListAdapter>
		implements ApkListAdapter.ApkActionListener, ApkManager.ApkListener {

	/**
	 * Computed once per process on first use, under a lock, and then shared by every instance.
	 */
	private static final Lazy<String> installerVersion = LazyKt
			.lazy(LazyThreadSafetyMode.SYNCHRONIZED, MainActivity::getInstallerVersion);
	/**
	 * Held in a field so the same Runnable is passed to checkSelfUpdate each time.
	 */
	private final Runnable showUpdatedMessage = this::showAppUpdatedDialog;
	/**
	 * Read at construction; onStart compares the current preference against it to detect a change
	 * made in another screen.
	 */
	private String devStage = PrefsManager.getInstance().getString("pref_dev_stage");

	/**
	 * Returns true as soon as the installer app is present. Otherwise, on O and later it asks for
	 * this app's install permission; below O it reads the secure setting, where only the value 1
	 * counts as enabled. A missing setting is logged and treated as disabled.
	 */
	private boolean isUnknownSourceEnabled() {
		if (AppUtils.isInstallerInstalled(getPackageManager())) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return getPackageManager().canRequestPackageInstalls();
		}

		try {
			final int secureValue =
					Settings.Secure.getInt(getContentResolver(),
							Settings.Secure.INSTALL_NON_MARKET_APPS);
			return secureValue == 1;
		} catch (final Settings.SettingNotFoundException e) {
			AppLog.logWithPriority(Log.ERROR,
					"MainActivity#isUnknownSourceEnabled: " + e);
		}
		return false;
	}

	private void showAppUpdatedDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.message_app_updated)
				.show();
	}

	private void onInstallerConfirmed(final DialogInterface dialog,
	                                  final int which) {
		// The dialog arguments are ignored; the installer apk goes through the same update path as
		// list items.
		UpdateHelper.getInstance().update(this, Apk.forInstaller(this));
	}

	private void showInstallerPrompt() {
		// Below M no prompt is shown at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (MainActivity.shouldOfferInstaller(this)) {
				// If the installer is absent, the install message is chosen. If it is present, the
				// choice between the two other messages depends on the version match from
				// isInstallerInstalled.
				final int messageCode = AppUtils.isInstallerInstalled(getPackageManager()) ?
						(isInstallerInstalled() ?
								R.string.newInstallerAvailable :
								R.string.installerIsUpToDate) :
						R.string.installInstallerApp;

				new AlertDialog.Builder(this).setMessage(messageCode)
						.setPositiveButton(
								R.string.yes, MainActivity.this::onInstallerConfirmed)
						.setNegativeButton(R.string.no, null).show()
						.setCanceledOnTouchOutside(false);
			}
		}
	}

	private void openUnknownSourcesSettings(final DialogInterface dialog,
	                                        final int which) {
		startActivity(MainActivity.createUnknownSourcesIntent());
	}

	/**
	 * Runs one minute after start when automatic updates are on. It re-registers boot handling and
	 * restarts the scheduling method chosen in settings. Any exception is only logged, so a
	 * failure here does not crash the main thread.
	 */
	private void restoreUpdateSchedule() {
		try {
			BootCompletedReceiver.init(this);

			SettingsActivity.startSelectedUpdateService(this);
		} catch (final Exception e) {
			AppLog.debug("MainActivity->onPostedCreate ==> " + e);
		}
		AppLog.debug("MainActivity#onCreate::MAIN_HANDLER#postDelayed called one " +
				"minute after activity start");
	}

	private static String getInstallerVersion() {
		return AppUtils.getInstallerVersion();
	}

	/**
	 * Fetch callback. It stops this layout's spinner only when the load came from a swipe;
	 * showApps separately stops the list parent's spinner.
	 */
	private void onAppsLoaded(final SwipeRefreshLayout layout,
	                          final Apk[] apks) {
		showApps(apks);
		if (layout != null) {
			layout.setRefreshing(false);
		}
	}

	/**
	 * A non-null layout means the load came from a swipe, and only then is view state 2 set. Calls
	 * with null leave the view state alone.
	 */
	private void loadApps(final SwipeRefreshLayout layout) {
		if (layout != null) {
			this.setViewState(2);
		}
		ApkManager.getInstance().fetchApks(this, true, false,
				apks -> this.onAppsLoaded(layout, apks));
	}

	/**
	 * The first non-empty result creates the adapter; later results reuse it through setItems. An
	 * empty array keeps any existing adapter and sets view state 1. Shortcuts are rebuilt only
	 * from the items that report an available update.
	 */
	private void showApps(final Apk[] apks) {
		if (apks.length > 0) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new ApkListAdapter(this, apks));
			} else {
				((ApkListAdapter) this.getListAdapter()).setItems(apks);
			}
			Shortcuts.update(this.getApplicationContext(),
					ArrayMapper.filter(apks, this::hasUpdatesAfterRefresh));
		} else {
			this.setViewState(1);
		}
		((SwipeRefreshLayout) this.getListView().getParent())
				.setRefreshing(false);
	}

	private Boolean hasUpdatesAfterRefresh(final Apk item) {
		return item.checkAvailable(this);
	}

	/**
	 * On O and later this opens the per-app unknown sources screen for this package; earlier
	 * versions open the security settings.
	 */
	private static Intent createUnknownSourcesIntent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
					.setData(Uri.parse("package:hu.pj.updater"));
		}
		return new Intent(Settings.ACTION_SECURITY_SETTINGS);
	}

	/**
	 * Compares the cached installer version with the installed installer package's version name
	 * using SignatureMatcher.
	 */
	private static boolean isInstallerInstalled() {
		return SignatureMatcher.matches(installerVersion.getValue(),
				AppUtils.getAppVersionName(App.getInstance(), "hu.pj.installer"));
	}

	/**
	 * True when the installer is missing, or when it is present and the version check matches.
	 */
	private static boolean shouldOfferInstaller(final Context context) {
		return !AppUtils.isInstallerInstalled(context.getPackageManager()) ||
				isInstallerInstalled();
	}

	@Override
	public void removeApk(final Apk apk) {
		// The selection is recorded before the removal, so ApkManager can link the later result to
		// this apk and action.
		ApkManager.getInstance().setSelectedApk(apk, ApkManager.ApkAction.Remove);
		ApkManager.getInstance().remove(this, apk.getPackageName());
	}

	@Override
	public void onApkSelected(final Apk apk, final ApkManager.ApkAction action) {
		// Refreshes the affected apk, redraws the list, shows the action's message, and rebuilds
		// shortcuts from ApkManager's current list.
		apk.refresh(this);
		this.getListAdapter().notifyDataSetChanged();

		Toast.makeText(this, action.getStringResId(), Toast.LENGTH_LONG)
				.show();
		Shortcuts.update(this,
				ArrayMapper.filter(ApkManager.getInstance().getApkList(),
						this::hasUpdatesAfterChange));
	}

	private Boolean hasUpdatesAfterChange(final Apk item) {
		return item.checkAvailable(this);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
	                               final int position, final long id) {
		this.startActivity(new Intent(this, DetailsActivity.class)
				.putExtra("apk", (Apk) this.getListAdapter().getItem(position)));
	}

	@Override
	public void updateApk(final Apk apk) {
		ApkManager.getInstance().setSelectedApk(apk, ApkManager.ApkAction.Update);
		UpdateHelper.getInstance().update(this, apk);
	}

	@Override
	public void installApk(final Apk apk) {
		ApkManager.getInstance().setSelectedApk(apk, ApkManager.ApkAction.Install);
		UpdateHelper.getInstance().update(this, apk);
	}

	@Override
	protected void setupSwipeRefresh() {
		super.setupSwipeRefresh();

		this.showApps(ApkManager.getInstance().getApkList());

		if (PrefsManager.getInstance().getBooleanOr("pref_auto", false)) {
			app.arrays.AppUtils.mainHandler.postDelayed(
					() -> this.restoreUpdateSchedule(),
					TimeUnit.MINUTES.toMillis(1));
		}

		// On first run a stat is saved with the device id and instance id joined by "; ", then the
		// flag is cleared so later starts skip it.
		if (AppSettings.isFirstRun()) {
			ServerReporter.saveStat(ServerReporter.StatAction.FirstRun,
					DeviceIdentity.getDeviceId() + "; " +
							app.arrays.AppUtils.readInstanceId(this), this);
			AppSettings.setFirstRun(false);
		}

		// deliver stored log records if any are pending
		if (SendLog.countRecords() > 0) {
			this.startService(new Intent(this, SenderService.class));
		}

		((SwipeRefreshLayout) this.getListView().getParent()).setRefreshing(true);
		this.loadApps(null);
	}

	@Override
	protected void stopRefreshing(final SwipeRefreshLayout targetLayout) {
		// Passing the layout lets onAppsLoaded stop that layout's spinner once the fetch returns.
		this.loadApps(targetLayout);
	}

	@Override
	public void launchApk(final Apk apk) {
		AppUtils.startActivityIfResolvable(this, getPackageManager().getLaunchIntentForPackage(apk.getPackageName()));
		// The start stat is saved right after the launch call, whether or not an activity was
		// started.
		ServerReporter.saveStat(ServerReporter.StatAction.Start, apk.getPackageName(), this);
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                                final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ApkManager gets the result because it holds the selected apk and action from
		// setSelectedApk.
		ApkManager.getInstance().onActivityResult(requestCode, resultCode, this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApkManager.getInstance().addListener(this);

		// one-time reset of the stored apk list
		if (!PrefsManager.getInstance().getBoolean("deleted_apks")) {
			// Replaces the stored list with an empty array once; the flag stops this from running
			// on later creates.
			AppSettings.setApks(new Apk[0]);
			PrefsManager.getInstance().putBoolean("deleted_apks", true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.main, menu);

		// Below LOLLIPOP_MR1 the compat settings activity is used; otherwise the fragment-based
		// SettingsActivity.
		menu.findItem(R.id.menu_settings).setIntent(new Intent(this,
				Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ?
						SettingsActivityCompat.class :
						SettingsActivity.class));
		menu.findItem(R.id.menu_about)
				.setIntent(new Intent(this, AboutActivity.class));
		menu.findItem(R.id.menu_read_feedback)
				.setIntent(new Intent(this, FeedbackListActivity.class));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApkManager.getInstance().removeListener(this);
		// The listener is removed before deleteApks, so that cleanup does not call back into a
		// destroyed activity.
		ApkManager.getInstance().deleteApks();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_send_feedback) {
			// The apk comes from the "apk" extra of the launching intent, so it is null when that
			// extra is absent.
			new FeedbackDialog(this,
					(Apk) this.getIntent().getSerializableExtra("apk")).show();
			return true;
		}
		if (item.getItemId() == R.id.menu_app_update) {
			UpdateHelper.getInstance().checkSelfUpdate(this, this.showUpdatedMessage);
			return true;
		}
		if (item.getItemId() == R.id.menu_offer) {
			// The share intent carries both an HTML and a plain-text body, and setPackage pins it
			// to one mail app package.
			AppUtils.startActivityIfResolvable(this, new Intent(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.offer_mailTitle))
					.setType("text/html")
					.putExtra(Intent.EXTRA_HTML_TEXT,
							this.getString(R.string.offer_mailMessage))
					.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.offer_mailMessagePlain))
					.setPackage("com.google.android.gm"));
			return true;
		}
		return false;
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// With install permission there are two cases. If the launching intent came from the
		// update service, notification 1 is cancelled and the updater updates itself. Otherwise a
		// self-update check runs and then the installer prompt.
		if (this.isUnknownSourceEnabled()) {
			if (this.getIntent() != null &&
					"UpdateService".equals(this.getIntent()
							.getStringExtra("hu.pj.updater.services.extra.SOURCE"))) {
				final NotificationManager notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
				UpdateHelper.getInstance().update(this, Apk.forUpdater(this));
			} else {
				UpdateHelper.getInstance().checkSelfUpdate(this, this::showInstallerPrompt);
			}
		} else {
			// Without install permission, a dialog offers the unknown sources settings; touches
			// outside do not cancel it.
			new AlertDialog.Builder(this)
					.setMessage(R.string.info_disabled_unknown_sources)
					.setPositiveButton(R.string.yes, MainActivity.this::openUnknownSourcesSettings)
					.setNegativeButton(R.string.cancel, null).show()
					.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		final String newStage = PrefsManager.getInstance().getString("pref_dev_stage");
		// A changed development stage triggers a reload, and the new value is stored so the next
		// start compares against it.
		if (!devStage.equals(newStage)) {
			loadApps(null);
			devStage = newStage;
		}
	}

	/**
	 * Public with a View parameter so it can act as a click handler. It sets view state 2, then
	 * reloads.
	 */
	public void onUpdateClicked(final View view) {
		this.setViewState(2);
		this.loadApps(null);
	}
}
