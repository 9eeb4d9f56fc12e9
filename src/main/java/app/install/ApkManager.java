/*
 * Picks one install strategy, keeps it as a single process-wide manager, fetches the APK list and
 * reports finished installs or removals to registered listeners. getInstance builds the manager
 * from the stored update-method preference, and the concrete subclasses supply install and remove.
 * setSelectedApk records the action before the work starts. notifySuccessListeners later reads
 * that action to mark the matching APK selected or not, and forwards it to every listener. The
 * fetched array sits in a static field, and getApkList falls back to the stored copy while that
 * field is still null.
 */
package app.install;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.arrays.AppUtils;
import app.log.AppLog;
import app.network.ClientHolder;
import app.prefs.PrefsManager;
import app.report.Apk;

import kotlin.jvm.functions.Function1;

import app.func.ValueConsumer;

import hu.pj.updater.App;
import hu.pj.updater.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.util.ArrayMapper;

public abstract class ApkManager {
    /**
     * Null until the first threaded fetchApks run assigns it; getApkList tests for that null to
     * decide whether to read the stored list instead.
     */
    private static Apk[] apks;
    /**
     * Set by setSelectedApk and read by notifySuccessListeners on the current instance, both to
     * pick the selection state and to tell listeners what finished; null until setSelectedApk has
     * run.
     */
    private ApkAction lastAction;
    private static ApkManager instance = null;
    private static final LinkedList<ApkListener> listeners = new LinkedList<>();
    /**
     * Never null, because setSelectedApk replaces a null argument with Apk.EMPTY.
     */
    private Apk selectedApk = Apk.EMPTY;

    public interface ApkListener {
        void onApkSelected(Apk apk, ApkAction apkAction);
    }

    /**
     * Called once a package install or removal completes. It looks for the fetched APK whose
     * package name equals packageName and passes it, with the recorded action, to each listener.
     * With no current manager it does nothing, and when no fetched APK matches, no listener is
     * called.
     */
    public static void notifySuccessListeners(String packageName) {
        ApkManager apkManager = instance;
        if (apkManager == null) {
            return;
        }
        Apk apk = (Apk) ArrayMapper.find(apkManager.apks, (Function1<Apk, Boolean>) item -> matchesPackage(packageName, item));
        AppLog.debug("ApkManager#callSuccessListeners(String)::packageName => " + packageName + "; selectedApk => " + apk);
        if (apk != null) {
            // Only Remove deselects; Update, Install and a still-null lastAction all mark the APK
            // selected.
            apk.setSelected(instance.lastAction != ApkAction.Remove);
            for (ApkListener listener : getInstance().getListeners()) {
                listener.onApkSelected(apk, instance.lastAction);
            }
        }
        // This runs even when no fetched APK matched, so any install or removal of the installer
        // package resets the choice.
        if ("hu.pj.installer".equals(packageName)) {
            // The next getInstance() chooses the manager again, now that the installer came or went.
            instance = null;
        }
    }

    /**
     * Package URIs carry the package name as the scheme-specific part, so package:com.example.app
     * yields com.example.app; a null uri is ignored.
     */
    public static void notifyUriSuccess(Uri uri) {
        if (uri == null) {
            return;
        }
        notifySuccessListeners(uri.getSchemeSpecificPart());
    }

    public final Apk[] getCachedApks() {
        return this.apks;
    }

    /**
     * Carries what a concrete manager needs to install one APK: the APK itself, a local file, and
     * a forced flag whose meaning the subclass decides.
     */
    public static final class ApkInstallInfo {
        private final Apk apk;
        private final File file;
        private final boolean forced;

        public ApkInstallInfo(Apk apk, File file, boolean forced) {
            this.apk = apk;
            this.file = file;
            this.forced = forced;
        }

        public File getFile() {
            return this.file;
        }

        /**
         * Resolves the APK's download URL against the client's base URL, so a relative path is
         * taken relative to that base and an absolute URL replaces it; throws
         * MalformedURLException when either cannot be formed.
         */
        public Uri getUri() throws MalformedURLException {
            return Uri.parse(new URL(ClientHolder.INSTANCE.getClient().getUrl(), this.apk.getDownloadUrl()).toString());
        }

        public String getPackageName() {
            return this.apk.getPackageName();
        }

        public boolean isForced() {
            return this.forced;
        }
    }

    protected final Apk getSelectedApk() {
        return this.selectedApk;
    }

    /**
     * Creates the manager lazily from pref_updateMethod, which defaults to ext_app. It stays
     * cached until notifySuccessListeners clears it or setUpdateMethod replaces it.
     */
    public static ApkManager getInstance() {
        ApkManager apkManager = instance;
        if (apkManager != null) {
            return apkManager;
        }
        String method = PrefsManager.getInstance().getStringOr("pref_updateMethod", "ext_app");
        ApkManager createInstance = createInstance(method);
        instance = createInstance;
        return createInstance;
    }

    /**
     * On API 21 and above, ext_app gives ExternalApkManager only while the installer package is
     * present, and api_method gives LollipopApkManager. Every other case, including ext_app
     * without the installer and all older releases, gives ActivityApkManager. ExternalApkManager
     * is created anew on each call, while the other two come from their own getInstance.
     */
    private static ApkManager createInstance(String method) {
        if (Build.VERSION.SDK_INT >= 21) {
            if ("ext_app".equals(method) && app.install.AppUtils.isInstallerInstalled(App.getApplication().getPackageManager())) {
                return new ExternalApkManager();
            }
            if ("api_method".equals(method)) {
                return LollipopApkManager.getInstance();
            }
            return ActivityApkManager.getInstance();
        }
        return ActivityApkManager.getInstance();
    }

    private static Boolean matchesPackage(String packageName, Apk apk) {
        return apk.getPackageName().equals(packageName);
    }

    /**
     * Call before starting an install or removal, since notifySuccessListeners later reports the
     * action stored here.
     */
    public void setSelectedApk(Apk selectedApk, ApkAction apkAction) {
        if (selectedApk == null) {
            selectedApk = Apk.EMPTY;
        }
        this.selectedApk = selectedApk;
        this.lastAction = apkAction;
    }

    public void addListener(ApkListener listener) {
        this.listeners.add(listener);
    }

    /**
     * With useThread, a new thread loads the list through UpdateHelper.getApks, passing forceFetch
     * along, and refreshes each APK against the context. It then posts the callback to the main
     * handler and saves a non-empty result to settings. Without useThread, the callback runs at
     * once on the calling thread with getApkList and no fetch. callback may be null on both paths.
     */
    public void fetchApks(Context context, boolean useThread, boolean forceFetch, ValueConsumer<Apk[]> callback) {
        if (useThread) {
            new Thread() {
                private void deliver(ValueConsumer<Apk[]> callback2) {
                    if (callback2 != null) {
                        callback2.accept(ApkManager.this.apks);
                    }
                }

                @Override
                public void run() {
                    ApkManager.this.apks = UpdateHelper.getApks(forceFetch);
                    for (Apk apk : ApkManager.this.apks) {
                        apk.refresh(context);
                    }
                    // The callback is posted before the save below, and deliver reads the shared
                    // field when it runs rather than capturing this run's array.
                    AppUtils.mainHandler.post(() -> deliver(callback));
                    // An empty result is not saved, so the previously stored list stays in place.
                    if (ApkManager.this.apks.length > 0) {
                        AppSettings.setApks(ApkManager.this.apks);
                    }
                    AppLog.debug("ApkManager->getApks apks => " + Arrays.toString(ApkManager.this.apks));
                }
            }.start();
        } else if (callback != null) {
            callback.accept(getApkList());
        }
    }

    public Apk[] getApkList() {
        Apk[] apkArr = this.apks;
        // Falls back to the stored list until a manager has fetched.
        return apkArr == null ? Apk.fromStoreDataArray(AppSettings.getApks()) : apkArr;
    }

    protected final List<ApkListener> getListeners() {
        return this.listeners;
    }

    /**
     * Empty hook for subclasses that hand the install to an activity and need its result.
     */
    public void onActivityResult(int requestCode, int resultCode, Activity activity) {
    }

    /**
     * Clears the stored list in settings only once a list has been fetched; the in-memory array is
     * left as it is.
     */
    public void deleteApks() {
        Apk[] apkArr = this.apks;
        if (apkArr != null) {
            AppSettings.setApks(new Apk[0]);
        }
    }

    public abstract void install(Context context, ApkInstallInfo apkInstallInfo);

    public abstract void remove(Context context, String packageName);

    /**
     * Listeners and the fetched list are shared by all managers, so they outlive setUpdateMethod.
     */
    public void removeListener(ApkListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Rebuilds the manager for the given method at once instead of reading the preference; the
     * preference itself is not written here.
     */
    public void setUpdateMethod(String method) {
        instance = createInstance(method);
    }

    /**
     * The kind of operation in progress, each tied to the string resource for its success message.
     */
    public enum ApkAction {
        Update(R.string.update_success),
        Install(R.string.install_success),
        Remove(R.string.delete_success);
        
        private final int stringResId;

        ApkAction(int stringResId) {
            this.stringResId = stringResId;
        }

        public final int getStringResId() {
            return this.stringResId;
        }
    }
}
