/*
 * Stand-in for com.takisoft.datetimepicker.widget.TimePicker (see TimePickerDialog): the
 * platform's android.widget.TimePicker under the name the library's listener uses.
 */
package com.takisoft.datetimepicker.widget;

import android.content.Context;

public class TimePicker extends android.widget.TimePicker {

    public TimePicker(Context context) {
        super(context);
    }
}
