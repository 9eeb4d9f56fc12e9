package app.install;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

/**
 * Installs and removes through the system's installer and uninstaller screens, started for a
 * result from the activity at hand; that activity hands the result to onActivityResult.
 */
final class ActivityApkManager extends ApkManager {
    private static final int REQUEST_INSTALL = 1;
    private static final int REQUEST_REMOVE = 2;
    private static ActivityApkManager instance;

    private ActivityApkManager() {
    }

    public static ActivityApkManager getInstance() {
        if (instance == null) {
            instance = new ActivityApkManager();
        }
        return instance;
    }

    // The context may wrap the activity, e.g. a dialog's themed context.
    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Override
    public void install(Context context, ApkInstallInfo apkInstallInfo) {
        // From API 24 a file: URI may not leave the app; the FileProvider grants read access to
        // the cache file instead.
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(context, "hu.pj.updater.fileprovider", apkInstallInfo.getFile())
                : Uri.fromFile(apkInstallInfo.getFile());
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        findActivity(context).startActivityForResult(intent, REQUEST_INSTALL);
    }

    @Override
    public void remove(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        findActivity(context).startActivityForResult(intent, REQUEST_REMOVE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Activity activity) {
        if ((requestCode == REQUEST_INSTALL || requestCode == REQUEST_REMOVE) && resultCode == Activity.RESULT_OK) {
            notifySuccessListeners(getSelectedApk().getPackageName());
        }
    }
}
