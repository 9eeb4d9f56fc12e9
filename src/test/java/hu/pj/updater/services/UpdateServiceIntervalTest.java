/*
 * Checks UpdateService.parseIntervalMinutes with a given string and with the stored settings; each
 * step adds a setting of higher priority than the ones before it.
 */
package hu.pj.updater.services;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hu.pj.updater.ServerTestBase;

public class UpdateServiceIntervalTest extends ServerTestBase {

    @Test
    public void parsesTheGivenOrStoredIntervalInEachFormat() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // "1:30" is one hour and thirty minutes, so 90.
        assertEquals(90, UpdateService.parseIntervalMinutes("1:30"));
        // the separate settings, the hour stored as a number and the minute as text
        prefs.edit().putInt("pref_interval_hour", 2).putString("pref_interval_minute", "5").commit();
        // "1:30:00" is not taken as an interval, so the separate settings win: 2 hours and "5"
        // minutes give 125.
        assertEquals(125, UpdateService.parseIntervalMinutes("1:30:00"));
        prefs.edit().putString("pref_interval", "1&45").commit();
        // With no argument, pref_interval "1&45" outranks the separate settings: 60 + 45 = 105.
        assertEquals(105, UpdateService.parseIntervalMinutes(null));
        prefs.edit().putString("pref_interval_new", "02:15").commit();
        // pref_interval_new "02:15" outranks pref_interval and gives 135; the leading zero is
        // accepted.
        assertEquals(135, UpdateService.parseIntervalMinutes(null));
    }
}
