/*
 * Keeps an update interval as hours and minutes, edited in a dialog with two seek bars.
 * onSetInitialValue loads the two fields from the persisted string, and onProgressChanged changes
 * them only while the user drags a bar.
 */
package hu.pj.updater.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.DialogPreference;

import hu.pj.updater.R;

import app.install.AppUtils;

public final class IntervalPickerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private int hours;
    private int minutes;

    public IntervalPickerPreference(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);

        setDialogLayoutResource(R.layout.intervalpicker_dialog);
        setNegativeButtonText(android.R.string.cancel);
        setPositiveButtonText(android.R.string.ok);
    }

    @Override
    protected String onGetDefaultValue(final TypedArray a, final int index) {
        // The XML default is taken as a raw string, and onSetInitialValue persists it unchanged
        // when nothing is stored yet.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            // stored as "hours&minutes"
            final String[] all = getPersistedString("").split("&");
            // Only a two-part value is parsed: "2&30" gives 2 hours 30 minutes, and a value where
            // both parts give 0 becomes 0 hours 1 minute. Any other shape gives 1 hour, with
            // minutes left at its field default of 0.
            if (all.length == 2) {
                hours = AppUtils.tryParseInt(all[0]);
                minutes = AppUtils.tryParseInt(all[1]);
                if (hours == 0 && minutes == 0) {
                    minutes = 1;
                }
            } else {
                hours = 1;
            }
        } else {
            persistString(defaultValue.toString());
            // The default string is persisted but not parsed, so hours becomes 1 whatever that
            // default says.
            hours = 1;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any bar whose id is not hours_seekBar counts as the minutes bar, and progress set from
        // code (fromUser false) leaves both fields unchanged.
        if (seekBar.getId() == R.id.hours_seekBar) {
            if (fromUser) {
                hours = progress;
            }
        } else {
            if (fromUser) {
                minutes = progress;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
