package core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import app.install.AppSettings;

/**
 * Dresses a context in the language chosen in the settings (pref_language).
 */
public final class LocaleWrapper {

    private LocaleWrapper() {
    }

    /**
     * A context whose configuration carries AppSettings.getLanguage()'s locale.
     */
    public static Context wrap(final Context context) {
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(AppSettings.getLanguage()));
        return context.createConfigurationContext(configuration);
    }
}
