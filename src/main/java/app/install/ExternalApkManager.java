package app.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import app.log.AppLog;

import hu.pj.updater.App;

import java.net.MalformedURLException;

/**
 * Leaves downloading, installing and removing to the hu.pj.installer app. It gets the apk's
 * download URI (or the package: URI to remove), the package name and the forced flag; the
 * system's package-added or -removed broadcast tells the listeners when it is done.
 */
final class ExternalApkManager extends ApkManager {
    static final String ACTION_INSTALL = "hu.pj.installer.action.INSTALL";
    static final String ACTION_REMOVE = "hu.pj.installer.action.REMOVE";
    static final String EXTRA_PACKAGE_NAME = "hu.pj.installer.extra.PACKAGE_NAME";
    static final String EXTRA_FORCED = "hu.pj.installer.extra.FORCED";

    private static Context registeredIn;

    ExternalApkManager() {
        // One receiver for the application, however often the manager is created again.
        if (registeredIn != App.getApplication()) {
            registeredIn = App.getApplication();
            BroadcastReceiver packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An update removes the old version first; only the added one counts then.
                    // Other apps' packages, changed outside the updater, are not its results.
                    if ((!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                            || Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
                            && intent.getData() != null && intent.getData().getSchemeSpecificPart()
                                    .equals(getInstance().getSelectedApk().getPackageName())) {
                        notifyUriSuccess(intent.getData());
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            registeredIn.registerReceiver(packageReceiver, filter);
        }
    }

    @Override
    public void install(Context context, ApkInstallInfo apkInstallInfo) {
        try {
            startInstaller(context, ACTION_INSTALL, apkInstallInfo.getUri(), apkInstallInfo.getPackageName(), apkInstallInfo.isForced());
        } catch (MalformedURLException e) {
            AppLog.logThrowable(6, "ExternalApkManager#install", e);
        }
    }

    @Override
    public void remove(Context context, String packageName) {
        startInstaller(context, ACTION_REMOVE, Uri.parse("package:" + packageName), packageName, false);
    }

    private static void startInstaller(Context context, String action, Uri uri, String packageName, boolean forced) {
        context.startActivity(new Intent(action, uri)
                .setPackage("hu.pj.installer")
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_FORCED, forced));
    }
}
