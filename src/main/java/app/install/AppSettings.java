/*
 * Static accessors over the shared preferences store returned by getInstance(), reading and
 * writing settings under fixed keys. Structured values are kept as JSON strings: setObject
 * serializes with app.arrays.AppUtils.defaultOptions and getObject parses with the same options.
 * The app list lives under the "apk" key, where setApks or setApkInfos write it and getApks reads
 * it back as StoreData.
 */
package app.install;

import app.log.AppLog;
import app.report.Apk;

import java.util.Arrays;

public final class AppSettings extends app.prefs.PrefsManager {
    /**
     * Any exception from getInt makes this read the value as a string and parse it with
     * AppUtils.tryParseInt instead.
     */
    public static int getIntSetting(final String key) {
        try {
            return getInstance().getInt(key);
        } catch (final Exception e) {
            return AppUtils.tryParseInt(getInstance().getString(key));
        }
    }

    public static Apk.StoreData[] getApks() {
        // Logs the raw JSON before parsing, so a parse problem can be matched against the stored
        // text.
        AppLog.debug("AppSettings::getApks ==> " + getInstance().getString("apk"));
        final Apk.StoreData[] infos = getObject("apk", Apk.StoreData[].class);
        AppLog.debug("AppSettings#getApks => " + Arrays.toString(infos));
        // A null parse result becomes an empty array, so callers always get an array they can
        // iterate.
        return (infos == null) ? new Apk.StoreData[0] : infos;
    }

    public static String getDevStage() {
        return getInstance().getString("pref_dev_stage");
    }

    public static String getEmail() {
        return getInstance().getString("pref_email");
    }

    public static String getLanguage() {
        return getInstance().getStringOr("pref_language", "hu");
    }

    public static int getTheme(final android.content.Context context) {
        return getInstance().getResourceId(context, "pref_theme", "style");
    }

    public static String getThemeName() {
        return getInstance().getString("pref_theme");
    }

    public static boolean isFirstRun() {
        // A missing flag counts as a first run, so it reads true until setFirstRun(false) is
        // stored.
        return getInstance().getBooleanOr("firstRun", true);
    }

    protected AppSettings() {
    		super(null);
    }

    /**
     * A missing key or JSON that does not fit the type gives whatever the shared Gson options
     * return for it.
     */
    public static <T> T getObject(final String key, final Class<T> type) {
        return app.arrays.AppUtils.defaultOptions.fromJson(getInstance().getString(key), type);
    }
    public static void setObject(final String key, final Object value) {
        getInstance().putString(key, app.arrays.AppUtils.defaultOptions.toJson(value));
    }

    @Deprecated
    public static void setApkInfos(final Apk.StoreData[] apkInfos) {
        setObject("apk", apkInfos);
    }
    /**
     * Only each Apk's store data is kept, mapped through ArrayMapper, so getApks reads back
     * StoreData and not full Apk objects; the mapping runs twice, once for the log line and once
     * for the write.
     */
    public static void setApks(final Apk[] apks) {
        AppLog.debug("AppSettings::setApks ==> " + app.arrays.AppUtils.defaultOptions.toJson(app.util.ArrayMapper.map(apks, Apk::getStoreData)));
        setObject("apk", app.util.ArrayMapper.map(apks, (Apk::getStoreData)));
    }
    public static void setFirstRun(final boolean value) {
        getInstance().putBoolean("firstRun", value);
    }
}
