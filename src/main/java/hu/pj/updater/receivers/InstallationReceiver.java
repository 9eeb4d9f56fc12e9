/*
 * Handles PackageInstaller status broadcasts and the own-package-replaced broadcast. When the
 * status is pending user action, it launches the nested confirmation intent, but only if that
 * intent resolves to an activity of a system app. After a self-update under the api_method setting
 * it reopens MainActivity. On success it passes the installed package name to ApkManager's success
 * listeners.
 */
package hu.pj.updater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.log.AppLog;

import app.prefs.PrefsManager;

import hu.pj.updater.MainActivity;

import app.install.ApkManager;
import app.install.AppUtils;

public final class InstallationReceiver extends BroadcastReceiver {

    /**
     * Resolves with flags 0 and checks FLAG_SYSTEM on the owning application. A null at any level
     * gives false.
     */
    private static boolean resolvesToSystemActivity(final Context context, final Intent target) {
        final ResolveInfo info = context.getPackageManager().resolveActivity(target, 0);
        return info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null
                && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppUtils.logIntent("InstallationReceiver#onReceive", intent);
        if (intent != null) {
            // The default −2 matches neither status checked here, so an intent without
            // EXTRA_STATUS skips both status branches.
            if (intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -2)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                final Intent extraIntent = (Intent) intent.
                        getParcelableExtra(Intent.EXTRA_INTENT);
                AppUtils.logIntent("InstallationReceiver@extraIntent", extraIntent);
                if (extraIntent != null) {
                    // The URI grant flags are stripped, so starting the nested intent passes on no
                    // URI permissions it may carry.
                    extraIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    if (resolvesToSystemActivity(context, extraIntent)) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                        // activity.
                        context.startActivity(extraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }
            // Under ext_app this only logs. The restart of MainActivity happens only under
            // api_method, for MY_PACKAGE_REPLACED, on API 20 and later.
            if (PrefsManager.getInstance().getString("pref_updateMethod").equals("ext_app")) {
                AppLog.debug("PJ Installer installed newer version from this application");
            } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                    && PrefsManager.getInstance().getString("pref_updateMethod").equals("api_method")) {
                final Intent startActivityIntent = new Intent(context, MainActivity.class);
                context.startActivity(startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -2)
                    == PackageInstaller.STATUS_SUCCESS
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // PackageInstaller exists only from API 21, hence the version check.
                ApkManager.notifySuccessListeners(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
            }
        }
    }
}
