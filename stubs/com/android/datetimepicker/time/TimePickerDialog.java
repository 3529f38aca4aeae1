/*
 * Stand-in for com.android.datetimepicker.time.TimePickerDialog of the AOSP datetimepicker
 * library (frameworks/opt/datetimepicker), which Maven Central does not serve. Own code with only
 * the members the app calls: a support DialogFragment that shows Android's own time picker.
 */
package com.android.datetimepicker.time;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

/**
 * Time picker dialog: reports the chosen hour (0-23) and minute to its OnTimeSetListener. The
 * values live in the fragment arguments, so a recreated dialog keeps them.
 */
public class TimePickerDialog extends DialogFragment {

    /** Receives the time the user set. Android's own picker has no RadialPickerLayout: view is null. */
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener callback;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24", is24HourMode);
        dialog.setArguments(args);
        return dialog;
    }

    /** Android's own picker gives its own touch feedback; there is nothing to switch. */
    public void vibrate(boolean vibrate) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new android.app.TimePickerDialog(getActivity(),
                new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Listeners here always get null where the library passes its
                        // RadialPickerLayout, so a listener that calls a method on view throws
                        // NullPointerException under this stub.
                        if (callback != null) callback.onTimeSet(null, hourOfDay, minute);
                    }
                }, args.getInt("hour"), args.getInt("minute"), args.getBoolean("is24"));
    }
}
