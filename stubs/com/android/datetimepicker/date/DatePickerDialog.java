/*
 * Stand-in for com.android.datetimepicker.date.DatePickerDialog of the AOSP datetimepicker
 * library (frameworks/opt/datetimepicker), which Maven Central does not serve. Own code with only
 * the members the app calls: a support DialogFragment that shows Android's own date picker.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog: reports the chosen date to its OnDateSetListener. The month is zero-based,
 * as in Calendar. The values live in the fragment arguments, so a recreated dialog keeps them.
 */
public class DatePickerDialog extends DialogFragment {

    /** Receives the date the user set. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callBack;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear,
            int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    /** startOfWeek is a Calendar day constant, e.g. Calendar.MONDAY. */
    public void setFirstDayOfWeek(int startOfWeek) {
        // This stub stores the value without a range check. The library throws
        // IllegalArgumentException outside Calendar.SUNDAY to Calendar.SATURDAY and redraws a
        // picker that is already shown; here the value is read only in onCreateDialog.
        getArguments().putInt("week_start", startOfWeek);
    }

    public void setYearRange(int startYear, int endYear) {
        // This stub stores the pair without a check. The library throws IllegalArgumentException
        // unless endYear is larger than startYear.
        getArguments().putInt("min_year", startYear);
        getArguments().putInt("max_year", endYear);
    }

    /** Android's own picker gives its own touch feedback; there is nothing to switch. */
    public void vibrate(boolean vibrate) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        if (callBack != null) callBack.onDateSet(DatePickerDialog.this, year, month, day);
                    }
                }, args.getInt("year"), args.getInt("month"), args.getInt("day"));
        DatePicker picker = dialog.getDatePicker();
        if (args.containsKey("week_start")) picker.setFirstDayOfWeek(args.getInt("week_start"));
        if (args.containsKey("min_year")) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(args.getInt("min_year"), Calendar.JANUARY, 1);
            picker.setMinDate(c.getTimeInMillis());
            c.set(args.getInt("max_year"), Calendar.DECEMBER, 31);
            picker.setMaxDate(c.getTimeInMillis());
        }
        return dialog;
    }
}
