/*
 * Static helpers for the install code: package queries through PackageManager, a blocking fetch of
 * the installer's published version, and account names. It also covers intent logging and
 * launching, locale tags, integer parsing and rounding, and choice of cache directory. Several of
 * them turn a failure into a neutral value, such as an empty string, null, 0 or false, instead of
 * throwing.
 */
package app.install;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.log.AppLog;
import app.net.JsonClientUtils;
import app.net.JsonException;

import app.util.ArrayMapper;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class AppUtils {
    private static final Locale HU_LOCALE = new Locale("HU", "hu");
    /**
     * The pattern gives a two-digit year, month and day separated by dots, then 24-hour time down
     * to milliseconds.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy.MM.dd. HH:mm:ss.SSS", HU_LOCALE);

    /**
     * Blocks the calling thread until fetchInstallerVersionAsync finishes on the IO dispatcher, so
     * a caller on the main thread waits out the whole network call. Returns an empty string if
     * interrupted or if the server call fails.
     */
    public static String getInstallerVersion() {
        try {
            return (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, AppUtils::fetchInstallerVersionAsync);
        } catch (InterruptedException e) {
            AppLog.debug("caught InterruptedException at AppUtils#getInstallerVersionAsync ==> " + e);
            return "";
        }
    }

    /**
     * Gives the name of every account on the device, in the order AccountManager returns them.
     */
    public static String[] getAccountNames(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        return (String[]) ArrayMapper.map(accounts, AppUtils::getAccountName).toArray(new String[accounts.length]);
    }

    private static String getAccountName(Account account) {
        return account.name;
    }

    /**
     * Runs on the IO dispatcher. A JsonException is logged and turned into an empty string, so a
     * caller cannot tell a failure from an empty version.
     */
    private static Object fetchInstallerVersionFromServer(CoroutineScope context, Continuation monitor) {
        try {
            return JsonClientUtils.getClientInstance().call("php/get_installer_version", null, String.class);
        } catch (JsonException e) {
            AppLog.debug("caught JsonException at AppUtils#getInstallerVersionAsync ==> " + e);
            return "";
        }
    }

    /**
     * Switches to Dispatchers.IO for the server call and suspends through the given continuation
     * until the call returns.
     */
    private static Object fetchInstallerVersionAsync(CoroutineScope context, Continuation monitor) {
        return BuildersKt.withContext(Dispatchers.getIO(), AppUtils::fetchInstallerVersionFromServer, monitor);
    }

    /**
     * Rounds value up to a multiple of step: roundUp(10, 4) = 12, roundUp(8, 4) = 8, roundUp(-5, 4) = 0.
     * A step of zero throws ArithmeticException.
     */
    public static int roundUp(int value, int step) {
        return value % step != 0 ? (value / step * step) + step : value;
    }

    /**
     * FLAG_MUTABLE is added from API 31, where a PendingIntent has to declare its mutability;
     * earlier releases get FLAG_UPDATE_CURRENT alone.
     */
    public static final int PENDING_INTENT_FLAGS = Build.VERSION.SDK_INT >= 31
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Returns null when no package named packageName is installed.
     */
    public static String getAppVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A null intent counts as not resolvable, for example when getLaunchIntentForPackage finds no
     * launcher entry.
     */
    private static boolean isIntentResolvable(PackageManager packageManager, Intent intent) {
        return intent != null && packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean isAppLaunchable(PackageManager packageManager, String packageName) {
        return isIntentResolvable(packageManager, packageManager.getLaunchIntentForPackage(packageName));
    }

    /**
     * ApkManager relies on this to decide whether the external-installer strategy can be used.
     */
    public static boolean isInstallerInstalled(PackageManager packageManager) {
        return isPackageInstalled(packageManager, "hu.pj.installer");
    }

    @Deprecated
    @SuppressLint({"QueryPermissionsNeeded"})
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        // Scans the whole installed-package list instead of querying one package. On API 30 and
        // above the result depends on which packages are visible to this app.
        return ArrayMapper.any(packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES), info -> matchesPackageName(packageName, info));
    }

    private static Boolean matchesPackageName(String packageName, PackageInfo info) {
        return info.packageName.equals(packageName);
    }

    public static void logIntent(String message, Intent intent) {
        AppLog.debug(message + " ==> " + intent + "; extra ==> " + describeIntent(intent));
    }

    public static String describeIntent(Intent intent) {
        // Null-safe description of the extras bundle only, leaving out the intent's action and
        // data.
        return intent == null ? "intent is null" : app.arrays.AppUtils.bundleToString(intent.getExtras());
    }

    /**
     * Starts the activity only when something can handle it, so an unresolvable intent is dropped
     * quietly instead of throwing ActivityNotFoundException.
     */
    public static void startActivityIfResolvable(Context context, Intent intent) {
        if (isIntentResolvable(context.getPackageManager(), intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * toLanguageTag is unavailable before API 21, so there the tag is built by hand; language en
     * with country US gives en-US.
     */
    public static String localeToTag(Locale locale) {
        if (Build.VERSION.SDK_INT >= 21) {
            return locale.toLanguageTag();
        }
        return locale.getLanguage() + '-' + locale.getCountry();
    }

    /**
     * Returns 0 for null, empty or unparseable text, so the result can't be told apart from a
     * literal zero. Surrounding spaces also fail to parse, so " 7" gives 0.
     */
    public static int tryParseInt(CharSequence value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            AppLog.logThrowable(5, "Utils#tryParse: ", e);
            return 0;
        }
    }

    public static File getCacheFile(Context context, String filename) {
        return new File(getCacheDirectory(context), filename);
    }

    /**
     * From API 24 the internal cache directory is used. Below that the external cache is
     * preferred, with a private app directory from getDir as the fallback when external storage is
     * unavailable.
     */
    public static File getCacheDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getCacheDir();
        }
        File cache = context.getExternalCacheDir();
        return cache == null ? context.getDir("_", 0) : cache;
    }
}
