package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import hu.pj.updater.App;

/**
 * The app's default SharedPreferences, the ones the settings screen writes. An unset string
 * reads as "".
 */
public class PrefsManager {

    private static PrefsManager instance;

    private final SharedPreferences preferences;

    /**
     * A null argument means the app's default preferences, looked up on each use.
     */
    protected PrefsManager(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private SharedPreferences preferences() {
        return (preferences == null) ?
                PreferenceManager.getDefaultSharedPreferences(App.getApplication()) : preferences;
    }

    public static synchronized PrefsManager getInstance() {
        if (instance == null) {
            instance = new PrefsManager(null);
        }
        return instance;
    }

    public String getString(final String key) {
        return getStringOr(key, "");
    }

    public String getStringOr(final String key, final String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public boolean getBoolean(final String key) {
        return getBooleanOr(key, false);
    }

    public boolean getBooleanOr(final String key, final boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public int getInt(final String key) {
        return preferences().getInt(key, 0);
    }

    public long getLong(final String key) {
        return preferences().getLong(key, 0L);
    }

    public void putString(final String key, final String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void putBoolean(final String key, final boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public void putLong(final String key, final long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * The stored name resolved as a resource of the given type; 0 when unset or unknown.
     */
    public int getResourceId(final Context context, final String key, final String type) {
        final String name = getString(key);
        return name.isEmpty() ? 0 :
                context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
