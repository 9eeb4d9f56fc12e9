/*
 * Fetches the app list from the server and downloads and installs APKs, including the updater's
 * own self-update. getApks merges the server's ApkInfo entries with stored StoreData through
 * ApkList. update and onUpdateClicked go through downloadOrInstall, which either installs at once
 * or starts an ApkDownloaderTask, whose file is cached in downloadedFiles and passed to
 * installApk. BackgroundTask runs work on a thread pool and posts results and progress to the main
 * thread through a Handler. A lazily created singleton holds the shared HTTP client, image cache
 * and image downloader, and getErrorText turns JsonException codes into user messages.
 */
package app.install;

import app.log.AppLog;
import app.report.Apk;

import com.google.gson.annotations.SerializedName;

import hu.pj.updater.App;
import hu.pj.updater.R;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public final class UpdateHelper {
    /**
     * Gson target for one element of the server's getApks response, with each field bound to its
     * SerializedName key.
     */
    private static final class ApkInfo {
        @SerializedName("desc") private final String desc;
        @SerializedName("icon") private final boolean icon;
        @SerializedName("id") private final String id;
        @SerializedName("images") private final String[] images;
        @SerializedName("name") private final String name;
        @SerializedName("version") private final String version;

        // Defaults for fields missing from the server response.
        private ApkInfo() {
            desc = "";
            name = "";
            version = "";
            id = null;
            images = null;
            icon = false;
        }
    }

    private static final class ApkRequest {
        /**
         * An empty language setting is replaced by the tag of the device's default locale.
         */
        private static String langOrDefault(final String lang) {
            return lang.isEmpty() ? app.install.AppUtils.localeToTag(Locale.getDefault()) : lang;
        }

        @SerializedName("device_api") private final int deviceApi;
        @SerializedName("dev_stage") private final String devStage;
        @SerializedName("lang") private final String lang;
        @SerializedName("only_path") private final boolean onlyPath;

        /**
         * Request body for the getApks call; the SDK level, dev stage and language are read once,
         * when the request is built.
         */
        private ApkRequest(final boolean onlyPath) {
            this.onlyPath = onlyPath;
            lang = langOrDefault(AppSettings.getLanguage());
            deviceApi = android.os.Build.VERSION.SDK_INT;
            devStage = AppSettings.getDevStage();
        }
    }

    // AsyncTask-like helper: the work runs on a thread pool, results and progress are delivered on the main thread.
    private static abstract class BackgroundTask<Progress, Result, Param> {

        private static abstract class CallableTask<T, P> implements java.util.concurrent.Callable<T> {
            P params;
        }
        private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(final android.os.Message msg) {
                // Code 1 carries the result and code 2 a progress value, so both callbacks run on
                // the main looper thread, whatever thread sent the message.
                switch (msg.what) {
                case 1:
                    onPostExecute((Result)msg.obj);
                    break;
                case 2:
                    onProgressUpdate((Progress)msg.obj);
                    break;
                }
            }
        };
        /**
         * Each task instance gets its own cached pool; the FutureTask below runs its work at most
         * once, so one instance serves one execute call.
         */
        private final java.util.concurrent.Executor executor = java.util.concurrent.Executors.newCachedThreadPool();
        private final CallableTask<Result, Param> worker = new CallableTask<Result, Param>() {
            // Reads params when the work starts, which is why execute stores them before handing
            // the task to the executor.
            @Override public Result call() {
                return doInBackground(params);
            }
        };
        private final java.util.concurrent.FutureTask<Result> task = new java.util.concurrent.FutureTask<Result>(worker) {
            // done runs on the worker thread after success, failure or cancellation, and forwards
            // the outcome to the main thread.
            @Override protected void done() {
                AppLog.debug("called UpdateHelper#BackgroundTask#FutureTask#done method");

                try {
                    // get() does not block here because done runs only after the task has
                    // finished.
                    uiHandler.obtainMessage(1, get())
                             .sendToTarget();
                } catch (final java.util.concurrent.ExecutionException e) {
                    AppLog.debug("caught Exception at UpdateHelper#BackgroundTask#futureTask::done ==> " + e);
                    // The work threw: the result step still runs, with no result.
                    uiHandler.obtainMessage(1, null).sendToTarget();
                } catch (final InterruptedException e) {
                    AppLog.debug("caught Exception at UpdateHelper#BackgroundTask#futureTask::done ==> " + e);
                } catch (final java.util.concurrent.CancellationException e) {
                    // A cancelled task posts nothing, so onPostExecute does not run for it.
                    AppLog.debug("caught Exception at UpdateHelper#BackgroundTask#futureTask::done ==> " + e);
                }
            }
        };

        protected final void cancel(final boolean mayInterruptIfRunning) {
            // With false, a running doInBackground carries on to its end; only delivery of its
            // result is dropped.
            task.cancel(mayInterruptIfRunning);
        }

        public void execute(final Param params) {
            // onPreExecute runs on the caller's thread before the work is queued.
            onPreExecute();
            worker.params = params;
            executor.execute(task);
        }

        protected final void publishProgress(final Progress progress) {
            uiHandler.obtainMessage(2, progress)
                     .sendToTarget();
        }

        protected abstract Result doInBackground(Param param);

        protected abstract void onPostExecute(Result result);

        protected abstract void onPreExecute();

        protected abstract void onProgressUpdate(Progress progress);
    }

    /**
     * Downloads one APK into the cache with a horizontal progress dialog, then records the file
     * and installs it on the main thread.
     */
    private static final class ApkDownloaderTask extends BackgroundTask<Integer, java.io.File, java.net.URL> {
        private final Apk apk;
        private final android.app.ProgressDialog progressDialog;
        private final boolean force;
        private final java.util.HashMap<String, java.io.File> files;

        /**
         * files is the helper's downloadedFiles map, so a finished download is seen by later
         * downloadOrInstall calls.
         */
        private ApkDownloaderTask(final android.content.Context context, final java.util.HashMap<String, java.io.File> files, final Apk apk, final boolean force) {
            progressDialog = new android.app.ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.downloading, apk.getName()));
            progressDialog.setCancelable(false);
            progressDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop_working), (dialog, which) -> onStopClicked(dialog, which));
            progressDialog.setIndeterminate(false);
            // Progress is in tenths of a percent: 8192 of 16384 bytes read gives 500, shown as
            // half the bar.
            progressDialog.setMax(1000);
            progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            this.files = files;
            this.apk = apk;
            this.force = force;
        }

        @Override
        protected java.io.File doInBackground(final java.net.URL baseUrl) {
            java.io.InputStream input = null;
            java.io.FileOutputStream output = null;

            try {
                final java.io.File result = AppUtils.getCacheFile(progressDialog.getContext(), apk.getFileName());
                // The download path is resolved against the client's base URL, so a relative path
                // is joined to it and an absolute URL replaces it.
                final URL url = new java.net.URL(baseUrl, apk.getDownloadUrl());
                final URLConnection connection = url.openConnection();
                output = new java.io.FileOutputStream(result);
                // A stall of 10 s between reads or 30 s while connecting raises a
                // SocketTimeoutException, an IOException caught below.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(30000);
                input = connection.getInputStream();
                final int contentLength = connection.getContentLength();

                final byte[] buffer = new byte[16384];
                int readSoFar = 0;

                // Loops until read returns -1 at end of stream.
                for (int len; ((len = input.read(buffer)) > 0);) {
                    readSoFar += len;
                    output.write(buffer, 0, len);
                    // An unknown length (-1) gives no progress.
                    if (contentLength > 0) publishProgress((int)((long)readSoFar * 1000 / contentLength));
                }

                return result;
            } catch (final IOException e) {
                // Any I/O failure is logged and ends in the null return below, which onPostExecute
                // reports with an error dialog.
                AppLog.logWithPriority(android.util.Log.ERROR, "UpdateHelper&ApkDownloaderTask#doInBackground: " + e);
            } finally {
                // Both streams are closed on every path; either may still be null if the failure
                // came before it was opened.
                app.arrays.AppUtils.closeQuietly(input);
                app.arrays.AppUtils.closeQuietly(output);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final java.io.File result) {
            // null comes from a failed download or from an exception thrown by the work.
            if (result == null) {
                new android.app.AlertDialog.Builder(progressDialog.getContext()).setMessage(R.string.download_error_message)
                                                                                .setPositiveButton("OK", null)
                                                                                .show();
            } else {
                // Caching the file by package name lets downloadOrInstall skip the download next
                // time.
                files.put(apk.getPackageName(), result);
                install(apk, result, progressDialog.getContext(), force);
            }

            // The dialog is dismissed after the error dialog is shown or the install is handed
            // off.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Integer progress) {
            progressDialog.setProgress(progress);
        }

        @SuppressWarnings("unused")
		private void onStopClicked(final android.content.DialogInterface dialog, final int which) {
            // Cancels without interrupting, so the running download is not stopped but its result
            // is no longer delivered.
            cancel(false);
        }
    }

    /**
     * Builds Apk objects from server entries, using stored StoreData for a package when one
     * exists; the stored array is only a lookup table, so the list starts empty.
     */
    private static final class ApkList extends ArrayList<Apk> {
    
        private final Apk.StoreData[] apkInfos;
    
        ApkList(final Apk.StoreData[] apkInfos) {
            // Sets only the backing array's initial capacity: 10 stored entries give room for 15.
            super(apkInfos.length + (apkInfos.length / 2));
            this.apkInfos = apkInfos;
        }
    
        /**
         * Linear search returning the first stored entry with this package name, or null; id must
         * not be null because equals is called on it.
         */
        private Apk.StoreData findInfo(final String id) {
            for (final Apk.StoreData info : apkInfos) {
                if (id.equals(info.getPackageName())) {
                    return info;
                }
            }

            return null;
        }

        void addInfo(final ApkInfo apk) {
            final Apk.StoreData oldInfo = findInfo(apk.id);

            // A stored entry seeds the builder, otherwise the id alone does; either way the
            // server's name, description, icon flag, images and version are applied.
            add(((oldInfo == null) ? new Apk.ApkBuilder(apk.id) : new Apk.ApkBuilder(oldInfo))
                .buildFull(apk.name, apk.desc, apk.icon, apk.images, apk.version));
        }

        void addInfos(final ApkInfo[] apks) {
            // A null server response adds nothing.
            if (apks != null) {
                for (final ApkInfo apk : apks) {
                    addInfo(apk);
                }
            }
        }
    }

    /**
     * Downloaded APK files keyed by package name, filled by ApkDownloaderTask and never cleared in
     * this class.
     */
    private final java.util.HashMap<String, java.io.File> downloadedFiles = new java.util.HashMap<>();
	private final app.network.HttpJsonClient client = app.network.ClientHolder.INSTANCE.getClient();
    private final ImageDownloader imageLoader;
    private final ImageCache imageCache = new ImageCache(App.getApplication());
    
    /**
     * Created by the first getInstance call.
     */
    private static UpdateHelper instance;

    private UpdateHelper() {
        imageLoader = new ImageDownloader(imageCache, client.getUrl());
    }

    public static boolean hasIcon(final String packageName) {
        // Icons are cached under the key "<packageName>/icon".
        return getInstance().imageCache.contains(packageName + "/icon");
    }

    static void install(final Apk apk, final java.io.File file, final android.content.Context context, final boolean force) {
        installApk(apk, file, context, force);
    }

    private static boolean canUseExtApp(final android.content.Context context, final String packageName) {
        // All four must hold: the update method setting, which defaults to "ext_app", is
        // "ext_app"; the device runs Lollipop or later; the package is not the installer itself;
        // and the installer app is present.
        return "ext_app".equals(app.prefs.PrefsManager.getInstance().getStringOr("pref_updateMethod", "ext_app")) &&
               (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) &&
               !"hu.pj.installer".equals(packageName) &&
               AppUtils.isInstallerInstalled(context.getPackageManager());
    }

    private void downloadOrInstall(final android.content.Context context, final Apk apk, final boolean force) {
        // When the external installer can be used and no file is cached, installApk receives a
        // null file.
        if (downloadedFiles.containsKey(apk.getPackageName()) || canUseExtApp(context, apk.getPackageName())) {
            installApk(apk, downloadedFiles.get(apk.getPackageName()), context, force);
        } else {
            // The download path is resolved against the client's base URL.
            new ApkDownloaderTask(context, downloadedFiles, apk, force).execute(client.getUrl());
        }
    }

    private static String getErrorMessage(final android.content.Context context, final Throwable cause) {
        // Only IOException, TimeoutException and InstantiationException get specific messages;
        // anything else uses the generic format with the cause's string.
        if (!(cause instanceof java.io.IOException) &&
            !(cause instanceof java.util.concurrent.TimeoutException) &&
            !(cause instanceof InstantiationException)) {
            return context.getString(R.string.default_error_message_f, cause);
        }

        // Subclasses are tested before their parents: an SSLHandshakeException gives
        // error_sslHandshake before the general SSLException case, and a SocketTimeoutException
        // maps to the same error_timeout as TimeoutException.
        return context.getString((cause instanceof java.io.IOException) ?
                                     ((cause instanceof java.io.FileNotFoundException) ?
                                          R.string.error_fnfe :
                                          (cause instanceof java.net.UnknownHostException) ?
                                              R.string.error_dns :
                                              (cause instanceof javax.net.ssl.SSLException) ? 
                                                  ((cause instanceof javax.net.ssl.SSLHandshakeException) ?
                                                       R.string.error_sslHandshake :
                                                       (cause instanceof javax.net.ssl.SSLPeerUnverifiedException) ?
                                                           R.string.error_sslPeerUnverified :
                                                           R.string.error_undetermined_ssl) :
                                                  (cause instanceof java.net.SocketTimeoutException) ?
                                                      R.string.error_timeout :
                                                      R.string.error_undetermined_io) :
                                     (cause instanceof java.util.concurrent.TimeoutException) ?
                                         R.string.error_timeout :
                                         R.string.error_instantiation);
    }

    private static void installApk(final Apk apk, final java.io.File apkFile, final android.content.Context context, final boolean force) {
        // The installer package always installs with the flag true and picks its manager by SDK
        // level; other packages use ApkManager with the caller's force flag.
        if ("hu.pj.installer".equals(apk.getPackageName())) {
            final ApkManager.ApkInstallInfo apkInstallInfo = new ApkManager.ApkInstallInfo(apk, apkFile, true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                LollipopApkManager.getInstance().install(context, apkInstallInfo);
            } else {
                ActivityApkManager.getInstance().install(context, apkInstallInfo);
            }
        } else {
            try {
                ApkManager.getInstance().install(context, new ApkManager.ApkInstallInfo(apk, apkFile, force));
            } catch (final android.content.ActivityNotFoundException notFoundException) {
                // Only this branch catches a missing activity, and reports it with a toast.
                android.widget.Toast.makeText(context, R.string.installationFailed, android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    public static UpdateHelper getInstance() {
        if (instance == null) {
            instance = new UpdateHelper();
        }

        return instance;
    }

    public void checkSelfUpdate(final android.content.Context context, final Runnable onUpdateDone) {
        // When an update is needed the user is asked, and Yes downloads or installs the updater
        // package with force false; otherwise onUpdateDone runs only if it is set and an activity
        // is in the foreground.
        ServerReporter.fetchSelfUpdate(signatureMatcher -> {
            if (signatureMatcher.needsUpdate()) {
                new android.app.AlertDialog.Builder(context).setMessage(context.getString(R.string.self_update_question, signatureMatcher.getNewVersion()))
                                                         .setTitle(R.string.self_update_title)
                                                         .setPositiveButton(R.string.yes, (dialog, which) -> onUpdateClicked(context, dialog, which))
                                                         .setNegativeButton(R.string.later, null)
                														.show()
                														.setCanceledOnTouchOutside(false);
            } else if ((onUpdateDone != null) && App.hasForegroundActivity()) {
                onUpdateDone.run();
            }
        }, jsonException -> showCheckFailed(context, jsonException));
    }

    public static String getErrorText(final android.content.Context context, final app.net.JsonException jsonException) {
        // Code 0 means a local failure described by the cause, negative codes index the
        // internal_errors array, and positive codes use the exception's localized message.
        if (jsonException.getCode() == 0) {
            return getErrorMessage(context, jsonException.getCause());
        } else if (jsonException.getCode() < 0) {
            final String[] internalErrors = context.getResources().getStringArray(R.array.internal_errors);
            // -1 maps to the first internal error, -2 to the second, ...
            final int errorIndex = (jsonException.getCode() + 1) * -1; 

            // An index out of range falls back to the exception's own message: code -7 with five
            // entries gives index 6.
            if (app.arrays.AppUtils.isValidIndex(internalErrors, errorIndex)) {
                return internalErrors[errorIndex];
            } else {
                return jsonException.getErrorMessage();
            }
        } else {
            return jsonException.getLocalizedMessage();
        }
    }

    static Apk[] getApks(final boolean forDate) {
        final ApkList apkList = new ApkList(AppSettings.getApks());
        
        try {
            // forDate is sent as the request's only_path flag; if the call fails it is only
            // logged, and the result is empty because the list holds only server entries.
            apkList.addInfos(getInstance().client.call("java/getApks", new ApkRequest(forDate), ApkInfo[].class));
        } catch (final app.network.ApiException e) {
            AppLog.debug("UpdateHelper#update: " + e);
        }
        
        return apkList.toArray(new Apk[apkList.size()]);
    }

    public void update(final android.content.Context context, final Apk apk) {
        // Other apps are installed with force on, the updater itself with force off.
        downloadOrInstall(context, apk, apk.isOtherApp());
    }

    public void loadIcon(final String iconName, final boolean isIcon, final android.widget.ImageView iconView) {
        // Strips a trailing ".png" to get the cache key: "foo.png" becomes "foo".
        final String packageName = (iconName.endsWith(".png")) ? iconName.substring(0, iconName.length() - 4) : iconName;
        // Icons are read with get and other images with getFromDisk; on a miss a placeholder is
        // shown at once and ImageDownloader fills the view later.
        android.graphics.Bitmap icon = isIcon ? imageCache.get(packageName) : imageCache.getFromDisk(packageName);

        if (icon == null) {
            iconView.setImageBitmap(ImageDownloader.placeholderBitmap);
            imageLoader.load(packageName, isIcon, iconView);
        } else {
            iconView.setImageBitmap(icon);
        }
    }

    private static void showCheckFailed(final android.content.Context context, final app.net.JsonException jsonException) {
        AppLog.debug("failed checkSelfUpdate -> " + jsonException);

        // The error dialog is shown only while an activity is in the foreground.
        if (App.hasForegroundActivity()) {
            new android.app.AlertDialog.Builder(context).setMessage(getErrorText(context, jsonException))
                                                        .show();
        }
    }

    @SuppressWarnings("unused")
	private void onUpdateClicked(final android.content.Context context, final android.content.DialogInterface dialog, final int which) {
        // Apk.forUpdater describes this app, so the self-update follows the same
        // download-or-install path as other apps.
        downloadOrInstall(context, Apk.forUpdater(context), false);
    }
}
