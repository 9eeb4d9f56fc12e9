package app.install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import app.log.AppLog;

import hu.pj.updater.R;
import hu.pj.updater.receivers.InstallationReceiver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and removes through PackageInstaller (API 21 and later). The result goes to
 * InstallationReceiver, which asks the user to confirm when the system wants it and tells the
 * listeners on success.
 */
final class LollipopApkManager extends ApkManager {
    private static LollipopApkManager instance;

    private LollipopApkManager() {
    }

    public static LollipopApkManager getInstance() {
        if (instance == null) {
            instance = new LollipopApkManager();
        }
        return instance;
    }

    // The system fills in the status extras, so the PendingIntent is mutable (AppUtils' flags).
    private static IntentSender statusReceiver(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, InstallationReceiver.class),
                AppUtils.PENDING_INTENT_FLAGS).getIntentSender();
    }

    @Override
    public void install(Context context, ApkInstallInfo apkInstallInfo) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(apkInstallInfo.getPackageName());
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(packageInstaller.createSession(params));
            try (InputStream in = new FileInputStream(apkInstallInfo.getFile());
                 OutputStream out = session.openWrite("base.apk", 0, apkInstallInfo.getFile().length())) {
                byte[] buffer = new byte[16384];
                for (int len; (len = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, len);
                }
                session.fsync(out);
            }
            session.commit(statusReceiver(context));
        } catch (IOException e) {
            AppLog.logThrowable(6, "LollipopApkManager#install", e);
            if (session != null) {
                session.abandon();
            }
            Toast.makeText(context, R.string.installationFailed, Toast.LENGTH_LONG).show();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public void remove(Context context, String packageName) {
        context.getPackageManager().getPackageInstaller().uninstall(packageName, statusReceiver(context));
    }
}
