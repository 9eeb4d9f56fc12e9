/*
 * Starts background update checks after boot or unlock, and registers MultiReceiver at runtime for
 * package, battery and its own custom action. Periodic checks run through a JobScheduler job (id
 * 1) or through a repeating AlarmManager alarm (request code 2) that starts UpdateService in
 * one-shot mode. Both take their period from UpdateService.getIntervalMinutes. setupAlarmManager
 * also arms two one-shot broadcasts (request codes 3 and 4). MultiReceiver answers these by
 * re-arming the request-code-3 alarm with a call counter until the counter reaches 5. The static
 * initialized flag is the only state the methods share.
 */
package hu.pj.updater.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import app.log.AppLog;
import app.log.DbLogger;

import app.prefs.PrefsManager;

import hu.pj.updater.SettingsActivity;
import hu.pj.updater.services.UpdateJobService;
import hu.pj.updater.services.UpdateService;

import app.install.AppSettings;
import app.install.ServerReporter;

import app.report.Apk;

import app.util.SignatureMatcher;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.arrays.AppUtils;

/**
 * Ez a komponens reagál a rendszer indítására, és elkezdi a háttérszolgáltatások
 * aktiválását.
 *
 * @see android.Manifest.permission#RECEIVE_BOOT_COMPLETED
 * @see android.content.Intent#ACTION_BOOT_COMPLETED
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * From API 31 on, every PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
     * there.
     */
    private static final int pendingIntentFlags = Build.VERSION.SDK_INT >= 31
            ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_ONE_SHOT;

    /**
     * Guards init so MultiReceiver is registered once per process; it is set only after
     * registration succeeds, so a failed attempt can be retried.
     */
    private static boolean initialized = false;

    /**
     * setNextAlarmCallAt uses this, so its own-action PendingIntent carries the same flags as the
     * one built in setupAlarmManager.
     */
    static int getPendingIntentFlags() {
        return pendingIntentFlags;
    }

    /**
     * The repeating service alarm's flags: without FLAG_ONE_SHOT, which would cancel it after its
     * first delivery.
     */
    public static int getServiceAlarmFlags() {
        // On API 31 and later this leaves only FLAG_IMMUTABLE. Below that it gives 0.
        return pendingIntentFlags & ~PendingIntent.FLAG_ONE_SHOT;
    }

    /**
     * getSystemService(Class) exists only from API 23, so older versions look the service up by
     * its string name.
     */
    private static JobScheduler getJobScheduler(final Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ctx.getSystemService(JobScheduler.class);
        }
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Regisztrálja a MultiReceiver-t a csomag- és akkumulátor-eseményekre, valamint a saját akcióra.
     *
     * @param ctx Context
     */
    public static void init(Context ctx) {
        if (initialized) {
            return;
        }
        try {
            AppLog.debug("AlarmManager", "called BootCompletedReceiver#init with " + ctx);
            // The battery and own-action broadcasts carry no data, so this filter, which has no
            // scheme, is the one that matches them.
            final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_BATTERY_LOW);
            packageFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            packageFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
            packageFilter.addAction("hu.pj.updater.action.OWN");
            final MultiReceiver receiver = new MultiReceiver();
            // Both filters register the same receiver instance, so a broadcast that matches either
            // one reaches the same MultiReceiver.onReceive.
            ctx.registerReceiver(receiver, packageFilter);
            // Package broadcasts carry a package: URI, which a filter without that scheme misses.
            final IntentFilter packageDataFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            packageDataFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
            packageDataFilter.addDataScheme("package");
            ctx.registerReceiver(receiver, packageDataFilter);
            initialized = true;
        } catch (Exception e) {
            AppLog.logThrowable(6, "BootCompletedReceiver::init(Context)", e);
        }
    }

    /**
     * Target of the in-process listener alarms set on API 24 and later; it only logs.
     */
    private static void onAlarmFired() {
        AppLog.debug("AlarmManager", "called BootCompletedReceiver#setupAlarmManager>OnAlarmListener");
    }

    /**
     * Replaces the single periodic update job. The fixed id 1 is cancelled before scheduling, so
     * at most one such job exists.
     */
    public static void schedulePeriodicJob(final Context ctx) {
        final JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName(ctx, UpdateJobService.class));
        final int minutes = UpdateService.getIntervalMinutes();
        AppLog.debug("JOB_SCHEDULER_SERVICE start periodic job with "
                + minutes + " minute(s)");
        // Only exactly 0 is mapped to 60 minutes. For example, a 90-minute setting gives a period
        // of 5,400,000 ms.
        builder.setPeriodic(TimeUnit.MINUTES.toMillis(minutes == 0 ? 60 : minutes));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The battery-not-low constraint exists only from API 26.
            builder.setRequiresBatteryNotLow(true);
        }
        final JobScheduler scheduler = BootCompletedReceiver.getJobScheduler(ctx);
        if (scheduler != null) {
            scheduler.cancel(1);
            // The schedule result is only logged and never retried.
            AppLog.debug("JOB_SCHEDULER_SERVICE schedule a new job is " + (scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS ? "success" : "failed"));
        }
    }

    /**
     * Arms alarms. When the SignatureMatcher check passes, it sets two one-shot broadcasts and, on
     * API 24 and later, listener alarms. Then, whenever AlarmManager is available, it rebuilds the
     * repeating alarm that starts UpdateService.
     */
    public static void setupAlarmManager(final Context ctx) {
        AppLog.debug("AlarmManager", "called BootCompletedReceiver#setupAlarmManager with " + ctx);
        final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            if (SignatureMatcher.isAtLeast("12.24", "12.15")) {
                final Intent intent = new Intent("hu.pj.updater.action.OWN");
                // This uses request code 3, the same action and the same flags as
                // setNextAlarmCallAt. PendingIntent matching ignores extras, so both refer to one
                // PendingIntent.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 3, intent,
                        pendingIntentFlags);
                // This intent names MultiReceiver by component and has no action. Its onReceive
                // therefore matches no switch case, and the component check starts the counter
                // chain at −5.
                final PendingIntent directPendingIntent = PendingIntent.getBroadcast(
                        ctx, 4, new Intent(ctx, MultiReceiver.class), pendingIntentFlags);
                AppLog.debug("SystemClock#elapsedRealtime = "
                        + TimeUnit.MILLISECONDS.toHours(SystemClock.elapsedRealtime()));
                // Greater than KITKAT_WATCH means API 21 and later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    // With now = T, the own-action broadcast fires at T + 60,000 ms and the direct
                    // one at T + 180,000 ms.
                    final long scheduledTimeMillis = System.currentTimeMillis()
                            + TimeUnit.MINUTES.toMillis(1);
                    am.set(AlarmManager.RTC, scheduledTimeMillis, pendingIntent);
                    final long alternativeScheduledTimeMillis = scheduledTimeMillis + 120000;
                    am.set(AlarmManager.RTC, alternativeScheduledTimeMillis, directPendingIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        final AlarmManager.OnAlarmListener listener = BootCompletedReceiver::onAlarmFired;
                        for (int more = 1; more < Calendar.getInstance().get(Calendar.DAY_OF_YEAR); more++) {
                            am.set(AlarmManager.RTC, scheduledTimeMillis + (more * 30000), "BootCompletedReceiver",
                                    listener, new Handler());
                        }
                    }
                    AppLog.debug("AlarmManager", "next alarm time is " + DbLogger.formatDate(scheduledTimeMillis)
                            + "; directOp time is " + DbLogger.formatDate(alternativeScheduledTimeMillis));
                } else {
                    // On API 20 and below, both broadcasts are cancelled instead of armed.
                    am.cancel(pendingIntent);
                    am.cancel(directPendingIntent);
                }
            }
            // The alarm is cancelled and set again, so a changed interval takes effect. Each
            // firing starts UpdateService in one-shot mode with source "AlarmManager".
            final PendingIntent myServicePendingIntent = PendingIntent.getService(ctx, 2,
                    UpdateService.createOneShotIntent(ctx, "AlarmManager"), getServiceAlarmFlags());
            am.cancel(myServicePendingIntent);
            final int minutes = UpdateService.getIntervalMinutes();
            // Zero or negative minutes become 60, so the first firing is one hour of elapsed time
            // from now and repeats every 3,600,000 ms. ELAPSED_REALTIME is a non-wakeup type, so
            // while the device sleeps the alarm waits until it wakes.
            final long intervalInMilliseconds = TimeUnit.MINUTES.toMillis(minutes <= 0 ? 60 : minutes);

            am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + intervalInMilliseconds,
                    intervalInMilliseconds, myServicePendingIntent);
        }
    }


    @Override
    public void onReceive(final android.content.Context context, final Intent intent) {
        // On boot, the selected update service starts only when pref_auto is set, but
        // MultiReceiver is registered in every case. The application context keeps that
        // registration alive beyond this broadcast.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (PrefsManager.getInstance().getBooleanOr("pref_auto", false)) {
                SettingsActivity.startSelectedUpdateService(context.getApplicationContext());
            }
            BootCompletedReceiver.init(context.getApplicationContext());
        }
        // After the user unlocks the device, and only with pref_auto on, a single one-shot check
        // runs.
        if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())
                && PrefsManager.getInstance().getBooleanOr("pref_auto", false)) {
            context.startService(UpdateService.createOneShotIntent(context, "BootCompletedReceiver"));
        }
        AppLog.debug("AlarmManager", "BootCompletedReceiver#onReceive method called with " + intent);
        AppLog.debug("AlarmManager", "BootCompletedReceiver#onReceive method called with "
                + (intent == null ? "null" : AppUtils.bundleToString(intent.getExtras())));
    }

    /**
     * Dispatches on action; reached through the filter registered in init and also explicitly
     * through the request-code-4 alarm.
     */
    public static class MultiReceiver extends BroadcastReceiver {

        /**
         * The chain goes on only while versionNumber ≥ 1 and callNumber < 5. The delay is
         * |callNumber| × (versionNumber + 1) minutes. setNextAlarmCallAt always writes version 1,
         * so starting from −5 the delays are 10, 8, 6, 4, 2, 0, 2, 4, 6 and 8 minutes. Call 5 is
         * then refused and the chain ends.
         */
        private static void repeatAlarmCall(final Context ctx, int callNumber, int versionNumber) {
            AppLog.debug("AlarmManager", "called repeatAlarmCall with { " + ctx
                    + "; lastCallNumber -> " + callNumber
                    + "; version -> " + versionNumber + " }");
            if (versionNumber >= 1 && callNumber < 5) {
                final long nextTimeMillis = System.currentTimeMillis()
                        + TimeUnit.MINUTES.toMillis(Math.abs(callNumber) * (versionNumber + 1L));
                setNextAlarmCallAt(ctx, nextTimeMillis, callNumber + 1);
            }
        }

        /**
         * This runs only on API 21 and later. The version extra is fixed at 1, and lastCallNumber
         * is stored as the next call number.
         */
        private static void setNextAlarmCallAt(final Context ctx,
                                               final long nextTimeMillis, final int lastCallNumber) {
            AppLog.debug("AlarmManager", "called setNextAlarmCallAt with { " + ctx
                    + "; triggerAtMillis -> " + DbLogger.formatDate(nextTimeMillis) + " }");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.set(AlarmManager.RTC, nextTimeMillis,
                            PendingIntent.getBroadcast(ctx, 3, new Intent("hu.pj.updater.action.OWN")
                                    .putExtra("hu.pj.updater.extra.CALL_NUMBER", lastCallNumber)
                                    .putExtra("hu.pj.updater.extra.VERSION_NUMBER", 1),
                                    getPendingIntentFlags()));
                }
            }
        }

        /**
         * Every stored entry whose package name equals the removed package is reset. The whole
         * array is then written back, even when nothing matched.
         */
        private static void handlePackageRemoved(final Uri packageUri) {
            if (packageUri == null) {
                return;
            }
            // "package:a.b" is opaque: the package name is its scheme-specific part.
            final String pkg = packageUri.getSchemeSpecificPart();
            final Apk.StoreData[] apks = AppSettings.getApks();
            for (Apk.StoreData apk : apks) {
                if (pkg != null && pkg.equals(apk.getPackageName())) {
                    apk.reset();
                }
            }
            AppSettings.setApkInfos(apks);
        }

        @Override
        public void onReceive(final Context ctx, final Intent data) {
            AppLog.debug("AlarmManager", "BootCompletedReceiver#MultiReceiver :: "
                    + data + "; extra :: " + AppUtils.bundleToString(data == null ? null : data.getExtras()));
            if (data != null) {
                AppLog.debug("AlarmManager", "intent { " + "data = `" + data.getData() + "`; "
                        + "component = `" + data.getComponent() + "`; action = `" + data.getAction() + "` }");
                // A switch on a null String throws NullPointerException, so a missing action is
                // mapped to "", which matches no case.
                switch (data.getAction() == null ? "" : data.getAction()) {
                    case Intent.ACTION_PACKAGE_REMOVED:
                        MultiReceiver.handlePackageRemoved(data.getData());
                        break;
                    case Intent.ACTION_PACKAGE_FIRST_LAUNCH:
                        ServerReporter.saveStat(ServerReporter.StatAction.FirstLaunch,
                                data.getDataString(), ctx);
                        break;
                    case "hu.pj.updater.action.OWN":
                        // Without extras, the defaults −11 and 0 apply. With version 0,
                        // repeatAlarmCall schedules nothing.
                        final int lastCallNumber = data.getIntExtra("hu.pj.updater.extra.CALL_NUMBER", -11);
                        final int versionNumber = data.getIntExtra("hu.pj.updater.extra.VERSION_NUMBER", 0);
                        MultiReceiver.repeatAlarmCall(ctx, lastCallNumber, versionNumber);
                        break;
                }
                // Only intents that name this receiver's class start the chain: call −5 in 11
                // minutes. Broadcasts that arrive through the registered filters have no component
                // and skip this.
                if (new ComponentName(ctx, this.getClass()).equals(data.getComponent())) {
                    MultiReceiver.setNextAlarmCallAt(ctx, System.currentTimeMillis()
                            + TimeUnit.MINUTES.toMillis(11), -5);
                }
            }
        }
    }
}
