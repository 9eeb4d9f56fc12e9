/*
 * Runs a periodic update job that starts two asynchronous checks, one for the APK list and one for
 * a self-update. Each check clears its own slot in a shared two-element flag array. A polling
 * thread calls jobFinished once both slots are false. When an activity is in the foreground, the
 * job also starts a one-shot UpdateService.
 */
package hu.pj.updater.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.log.AppLog;
import app.log.DbLogger;

import hu.pj.updater.App;

import app.install.ApkManager;
import app.install.ServerReporter;

import app.report.Apk;

import app.util.SignatureMatcher;

import java.util.Arrays;

import app.arrays.Scheduler;

import app.net.JsonException;

public final class UpdateJobService extends JobService {

    private void checkApkArray(final boolean[] taskRunnings, final Apk[] validApks) {
        final int count = UpdateService.countEligibleUpdates(validApks, this);
        if (count > 0) {
            UpdateService.showProgressNotification(this, count);
        }
        // Slot 0 belongs to the APK check. It is cleared even when no update is eligible.
        taskRunnings[0] = false;
    }

    private void checkMatcher(final boolean[] taskRunnings, final SignatureMatcher matcher) {
        if (matcher != null && matcher.needsUpdate()) {
            UpdateService.showNotification(this);
        }
        // Slot 1 belongs to the self-update check. onJobError also clears it, so a failed request
        // still lets the job finish.
        taskRunnings[1] = false;
    }

    @Override
    public void onCreate() {
        DbLogger.init(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppLog.debug("called UpdateJobService.onStartJob with " + params.getJobId());
        final boolean[] taskRunnings = new boolean[]{true, true};
        ApkManager.getInstance().fetchApks(this, true, true,
                apks -> this.checkApkArray(taskRunnings, apks));
        ServerReporter.fetchSelfUpdate(matcher -> this.checkMatcher(taskRunnings, matcher),
                error -> onJobError(taskRunnings, error));
        // finishes the job once both checks have reported back
        new Thread() {
            @Override
            public void run() {
                // Polls every 2 seconds until both callbacks have cleared their slots.
                while (taskRunnings[0] || taskRunnings[1]) {
                    Scheduler.sleepQuietly(2000);
                    AppLog.debug("UpdateJobService#onStartJob::" + this + "#"
                            + Integer.toHexString(this.hashCode()) + "#run :: isTaskRunning -> "
                            + Arrays.toString(taskRunnings));
                }
                // Passing true asks the system to reschedule under the job's backoff policy.
                UpdateJobService.this.jobFinished(params, true);
            }
        }.start();
        if (App.hasForegroundActivity()) {
            App.getApplication().startService(UpdateService.createOneShotIntent(App.getApplication(),
                    "UpdateJobService#onStartJob"));
        }
        // Returning true tells the system that work goes on after onStartJob returns, until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false means a job stopped early is not rescheduled.
        return false;
    }

    private static void onJobError(final boolean[] taskRunnings, JsonException error) {
        AppLog.debug("UpdateJobService#onStartJob" + " --> " + error);
        taskRunnings[1] = false;
    }
}
