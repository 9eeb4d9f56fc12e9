/*
 * Runs in two modes. A start carrying the ONE_SHUT extra runs one check, chosen by the hour of
 * day, and returns START_NOT_STICKY. Any other start runs a repeating Scheduler at the configured
 * interval and registers a screen-on receiver. That receiver triggers an extra check when more
 * than an hour has passed since the last screen-on. The static helpers parse the interval settings
 * and post the single update notification (id 1). UpdateJobService and the receivers use these
 * helpers.
 */
package hu.pj.updater.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.log.AppLog;

import hu.pj.updater.MainActivity;
import hu.pj.updater.R;

import app.install.ApkManager;
import app.install.AppSettings;
import app.install.AppUtils;
import app.install.ServerReporter;

import app.report.Apk;

import app.util.SignatureMatcher;

import app.prefs.PrefsManager;

import o2.NotificationUpdater;

import app.util.ArrayMapper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.arrays.Scheduler;

import app.net.JsonClientUtils;
import app.net.JsonException;

import com.google.gson.annotations.SerializedName;

public class UpdateService extends Service {

    private final ScreenOnReceiver screenOnReceiver = new ScreenOnReceiver();

    /**
     * Each run fetches the APK list and counts the eligible updates. A count above 0 posts the
     * notification.
     */
    private final Scheduler scheduler = new Scheduler(true) {
        @Override
        public void run() {
            AppLog.debug("called UpdateService.scheduler.run for " + getName());
            ApkManager.getInstance().fetchApks(UpdateService.this, true, true,
                    this::onApksLoaded);
        }

        private void onApksLoaded(Apk[] validApks) {
            int count = countEligibleUpdates(validApks, UpdateService.this);
            if (count > 0) {
                showNotification(UpdateService.this);
            }
            // NotificationUpdater receives the count only on API 27 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                NotificationUpdater.update(getApplicationContext(), count);
            }
        }
    };

    /**
     * ScreenOnReceiver uses this to run the same check as the repeating schedule.
     */
    static Scheduler getScheduler(UpdateService updateService) {
        return updateService.scheduler;
    }

    /**
     * Counts the APKs for which checkAvailable returns true. This count decides whether a
     * notification is posted.
     */
    static int countEligibleUpdates(Apk[] apks, Context ctx) {
        return ArrayMapper.<Apk>countMatching(apks, (filterable) -> {
            return UpdateService.isEligible(ctx, filterable);
        });
    }

    public static Intent createOneShotIntent(final Context ctx, final String source) {
        return new Intent(ctx, UpdateService.class)
                .putExtra("hu.pj.updater.services.extra.ONE_SHUT", true)
                .putExtra("hu.pj.updater.services.extra.SOURCE", source);
    }

    public static int getIntervalMinutes() {
        return UpdateService.parseIntervalMinutes(null);
    }

    /**
     * Returns hour × 60 + minute. With null, it tries pref_interval_new as "H:M", then
     * pref_interval as "H&M", then the separate int settings. For example, "1:30" gives 90 and
     * "2&15" gives 135. An explicit argument is split only on ':', so "2&15" passed in falls
     * through to the int settings.
     */
    public static int parseIntervalMinutes(String interval) {
        String[] all;
        if (interval == null) {
            final PrefsManager pm = PrefsManager.getInstance();
            all = pm.getString("pref_interval_new").split(":");
            if (all.length != 2) {
                // older "hours&minutes" format
                all = pm.getString("pref_interval").split("&");
            }
        } else {
            all = interval.split(":");
        }
        final int hour, minute;
        if (all.length == 2) {
            hour = AppUtils.tryParseInt(all[0]);
            minute = AppUtils.tryParseInt(all[1]);
        } else {
            hour = AppSettings.getIntSetting("pref_interval_hour");
            minute = AppSettings.getIntSetting("pref_interval_minute");
        }
        return hour * 60 + minute;
    }

    private static boolean isHuaweiUnprotected() {
        return (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && !PrefsManager.getInstance()
                .getBooleanOr("pref_protected", false));
    }

    private static Boolean isEligible(Context ctx, Apk apk) {
        return apk.checkAvailable(ctx);
    }

    public static void showNotification(final Context ctx) {
        showProgressNotification(ctx, -1);
    }

    public static void showProgressNotification(final Context ctx, final int progress) {
        AppLog.logWithPriority(Log.INFO, "UpdateService::"
                + "showNotification(Context, int) { " + ctx + ", " + progress + " }");
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // On API 23 and later, nothing is posted while any active notification from package
            // "hu.pj.updater" is showing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ArrayMapper.anyMatch(nm.getActiveNotifications(), UpdateService::isOwnNotification)) {
                return;
            }
            // From API 31 on, a mutability flag is required, so FLAG_MUTABLE is given there.
            final PendingIntent actionIntent = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class)
                            .putExtra("hu.pj.updater.services.extra.SOURCE", "UpdateService"),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                            : PendingIntent.FLAG_ONE_SHOT
            );
            final Notification.Builder builder = new Notification.Builder(ctx)
                    .setAutoCancel(true)
                    .setContentIntent(actionIntent)
                    .setWhen(System.currentTimeMillis());
            builder.setContentText(ctx.getString(R.string.notification_text))
                    .setSmallIcon(R.drawable.logo);
            builder.setOnlyAlertOnce(true)
                    .setLights(Color.YELLOW, 125, 1000)
                    .setContentTitle(ctx.getString(R.string.app_name));
            // progress is drawn against a fixed maximum of 123; showNotification passes −1 for no
            // bar.
            if (progress > -1) {
                builder.setProgress(123, progress, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Notification.Action action =
                        new Notification.Action.Builder(Icon.createWithResource(ctx,
                                R.drawable.ic_update_white), ctx.getString(R.string.update), actionIntent).build();
                builder.addAction(action);
            }
            // The channel is created only the first time; later calls find it and skip this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && nm.getNotificationChannel("hu.pj.updater.BASE_NOTIFICATION_CHANNEL") == null) {
                final NotificationChannel channel = new NotificationChannel("hu.pj.updater.BASE_NOTIFICATION_CHANNEL",
                        ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(true);
                channel.setLightColor(Color.YELLOW);
                channel.enableLights(true);
                nm.createNotificationChannel(channel);
            }
            // The fixed id 1 means a new post replaces the previous one. The channel id can be set
            // only on API 26 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                nm.notify(1, builder
                        .setUsesChronometer(true)
                        .build());
            } else {
                nm.notify(1, builder
                        .setChannelId("hu.pj.updater.BASE_NOTIFICATION_CHANNEL")
                        .setUsesChronometer(true)
                        .build());
            }
        }
    }

    private static Boolean isOwnNotification(StatusBarNotification it) {
        return it.getPackageName().equals("hu.pj.updater");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.debug("called UpdateService.onDestroy method");
        // The scheduler is stopped and the receiver unregistered; one-shot starts register none.
        scheduler.stop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is the one-shot case, caught here.
        try {
            unregisterReceiver(screenOnReceiver);
        } catch (IllegalArgumentException e) {
            AppLog.debug("UpdateService#onDestroy: " + e);
        }
        if (UpdateService.isHuaweiUnprotected()) {
            // Passing false leaves the foreground notification in place.
            this.stopForeground(false);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
        AppLog.debug("UpdateService#onStartCommand called with " + intent
                + " and startId = " + startId);
        AppLog.debug("UpdateService#onStartCommand called with "
                + (intent == null ? "null" : app.arrays.AppUtils.bundleToString(intent.getExtras())));
        if (intent != null && intent.getBooleanExtra("hu.pj.updater.services.extra.ONE_SHUT", false)) {
            // The hour of day modulo 3 picks the check. Hours 0, 3, …, 21 ask the server for a
            // count. Hours 1, 4, … run the scheduler's APK check once, now. Hours 2, 5, … check
            // for a self-update. For example, 14:xx gives 2, so the self-update check runs.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 3 == 0) {
                JsonClientUtils.asyncCall("php/test_notification", "", new JsonClientUtils.JsonCallback<NotificationResponse>() {
                    @Override
                    public void onResult(UpdateService.NotificationResponse response) {
                        if (response != null && UpdateService.NotificationResponse.getCount(response) > 0) {
                            showProgressNotification(UpdateService.this.getApplicationContext(), UpdateService.NotificationResponse.getCount(response));
                        }
                    }
                });
            } else if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 3 == 1) {
                scheduler.run();
            } else {
                ServerReporter.fetchSelfUpdate(this::onUpdateChecked, UpdateService::logStartCommand);
            }
            // START_NOT_STICKY keeps the system from recreating the service for a one-shot start.
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && UpdateService.isHuaweiUnprotected()) {
            // Below API 29, for a Huawei device without pref_protected, the service runs in the
            // foreground with notification id 2.
            this.startForeground(2, new Notification());
        }
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        AppLog.debug("UpdateService.scheduler.isRun :: " + scheduler.isRunning());
        // A start while the scheduler is running cancels it and does not restart it. Only a start
        // while it is stopped starts it, with 0 minutes mapped to 60.
        if (scheduler.isRunning()) {
            scheduler.cancel();
        } else {
            final int minutes = UpdateService.getIntervalMinutes();
            scheduler.start(TimeUnit.MINUTES, minutes == 0 ? 60 : minutes);
        }
        // START_STICKY lets the system recreate the service with a null intent, and a null intent
        // takes this scheduler path.
        return START_STICKY;
    }

    private void onUpdateChecked(SignatureMatcher matcher) {
        if (matcher != null && matcher.needsUpdate()) {
            showNotification(this.getApplication());
        }
    }

    private static void logStartCommand(JsonException e) {
        AppLog.debug("UpdateService#onStartCommand :: " + e);
    }

    private class ScreenOnReceiver extends BroadcastReceiver {
        private long lastScreenOnTime;

        private ScreenOnReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLog.debug("called UpdateService#ScreenOnReceiver#onReceive method with " + intent);
            // The first screen-on only records the time, because lastScreenOnTime is still 0. For
            // example, screen-ons 90 minutes apart exceed the one-hour gap and trigger a run.
            // Elapsed realtime includes deep sleep.
            if (this.lastScreenOnTime > 0
                    && (SystemClock.elapsedRealtime() - this.lastScreenOnTime
                    > TimeUnit.HOURS.toMillis(1))) {
                UpdateService.getScheduler(UpdateService.this).run();
            }
            this.lastScreenOnTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Response of php/test_notification. count stays 0 when not set, and onResult posts a
     * notification only for a count above 0.
     */
    private static class NotificationResponse {
        @SerializedName("count")
        private final int count;

        private NotificationResponse() {
            count = 0;
        }

        static int getCount(NotificationResponse r) {
            return r.count;
        }
    }
}
