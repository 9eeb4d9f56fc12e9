/*
 * Stand-in for com.takisoft.datetimepicker.TimePickerDialog, which no registry here serves: only
 * what com.takisoft.preferencex.TimePickerPreferenceDialogFragmentCompat calls (the constructor,
 * setButton, onClick and OnTimeSetListener), written over the platform's AlertDialog and
 * android.widget.TimePicker.
 */
package com.takisoft.datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.takisoft.datetimepicker.widget.TimePicker;

/**
 * A dialog holding a time picker. The positive button hands the picked time to the listener; the
 * buttons themselves are set by the caller with setButton.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Told the picked time when the dialog's positive button is pressed.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker timePicker;
    private final OnTimeSetListener timeSetListener;

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                            boolean is24HourView) {
        super(context);
        this.timeSetListener = listener;
        this.timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(is24HourView);
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
        setView(timePicker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && timeSetListener != null) {
            timeSetListener.onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute());
        }
    }
}
