/*
 * Binds a date button, a time button and a clear button inside a container view to one
 * android.text.format.Time value and an all-day flag, opens picker dialogs and writes the chosen
 * fields back into that value. setup must run before anything that refreshes the buttons, because
 * updateButtons uses the views it looks up. An epoch Time, as a fresh new Time() gives, means "no
 * value": the buttons go blank and toMillis and julianDay return 0. setDate, setTime and clear
 * report a change to the DateTimeChangeListener only when the old and new times differ. Values are
 * serialized as "millis:flag", and in date-only mode an all-day value is stored as midnight of the
 * next day and shown one day earlier.
 */
package com.belvemex.onthejob.util;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.belvemex.calendar22.WeekSettings;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.AppUtils;

import java.util.Calendar;

public class EtbDateTimeHelper
{
	private FragmentActivity activity;
	/**
	 * The current value, replaced by a new object in resetToNow, setMillis (when given 0) and
	 * clear, so a reference taken earlier stops following the helper; the epoch state means empty.
	 */
	public Time time = new Time(); 
	/**
	 * When true the time of day is ignored: the time button stays blank and toMillisAdjusted
	 * zeroes hour, minute and second.
	 */
	public boolean allDay = false;
	private DateTimeChangeListener changeListener;
	/**
	 * Turns on the next-day shift for all-day values in setMillis and toMillisAdjusted.
	 */
	private boolean dateOnlyMode = false;
	private boolean vibrateOnSelect = false;

	public ViewGroup container = null;

	private TextView dateButton = null; 
	private TextView timeButton = null;
	private ImageView clearButton = null;

	/**
	 * Result of parseDateTimeString; for an empty string or a rejected first part, millis stays 0
	 * and hasValue stays false.
	 */
	public static class ParsedDateTime
	{
		public long millis = 0;
		public boolean allDay = false;
		public boolean hasValue = false;
	}

	public EtbDateTimeHelper()
	{
		// do nothing.
	}

	// When using FragmentActivity (like Fragments are).
	//
	public EtbDateTimeHelper(FragmentActivity act, ViewGroup group, String header, DateTimeChangeListener cl, boolean dateOnly)
	{
		setup(act, group, header, cl, dateOnly, false);
	}
	public void setupWithId(FragmentActivity act, int cId, String header, DateTimeChangeListener cl, boolean dateOnly)
	{
		setup(act, (ViewGroup)act.findViewById(cId), header, cl, dateOnly, false);
	}
	public void setupWithIdInGroup(FragmentActivity act, ViewGroup parentContainer, int containerId, String header, 
		DateTimeChangeListener cl, boolean dateOnly)
	{
		setup(act, (ViewGroup)parentContainer.findViewById(containerId), header, cl, dateOnly, false);
	}
	public void setupWithIdInGroupFlags(FragmentActivity act, ViewGroup parentContainer, int containerId, String header,
										DateTimeChangeListener cl, boolean dateOnly, boolean vibrateOnSelect)
	{
		setup(act, (ViewGroup)parentContainer.findViewById(containerId), header, cl, dateOnly, vibrateOnSelect);
	}
	/**
	 * The group must hold views with the ids etbDateButton, etbTimeButton, etbDateTimeClear and
	 * etbDateTimeHeader, since each is used right after lookup.
	 */
	public void setup(FragmentActivity act, ViewGroup group, String header, DateTimeChangeListener cl, boolean dateOnly, boolean vibrateOnSelect)
	{
		activity = act;
		container = group;
		dateOnlyMode = dateOnly;
		this.vibrateOnSelect = vibrateOnSelect;

		setListener(cl);

		dateButton = (TextView)group.findViewById(R.id.etbDateButton);
		timeButton = (TextView)group.findViewById(R.id.etbTimeButton);
		clearButton = (ImageView)group.findViewById(R.id.etbDateTimeClear);

		TextView headerText = (TextView)group.findViewById(R.id.etbDateTimeHeader);
		headerText.setText(header);

		dateButton.setOnClickListener(dateClickListener);
		timeButton.setOnClickListener(timeClickListener);
		clearButton.setOnClickListener(clearClickListener);
	}

	/**
	 * A new Time object is made, so earlier references to time keep their old value.
	 */
	public void resetToNow(boolean allDayFlag)
	{
		time = new Time();
		allDay = allDayFlag;
		time.setToNow();
		updateButtons();
	}
	public void setFromString(String value)
	{
		ParsedDateTime pdt = parseDateTimeString(value);
		setMillis(pdt.millis, pdt.allDay);
	}
	/**
	 * Splits on ':' into millis and all-day flag, e.g. "86400000:1" gives millis 86400000, allDay
	 * true; "86400000:0" or "86400000" gives allDay false; three parts leave allDay false because
	 * the length must be exactly 2.
	 */
	public static ParsedDateTime parseDateTimeString(String value)
	{
		ParsedDateTime pdt = new ParsedDateTime();
		if (!TextUtils.isEmpty(value))
		{
			String[] values = value.split(":");
			if (AppUtils.isNumeric(values[0]) && values[0].length() > 0)
			{
				pdt.hasValue = true;
				pdt.millis = Long.valueOf(values[0]);
				if (values.length == 2 && AppUtils.isNumeric(values[1]))
				{
					pdt.allDay = "1".equals(values[1]);
				}
			}
		}
		return pdt;
	}
	/**
	 * 0 empties the value; otherwise, in date-only mode an all-day value moves back one day for
	 * display, e.g. a stored midnight on day 15 shows as day 14, and day 1 goes to day 0, which
	 * normalize rolls to the last day of the previous month.
	 */
	public void setMillis(long millis, boolean allDayFlag)
	{
		if (millis == 0)
		{
			time = new Time();
			time.normalize(true);
			allDay = false;
		}
		else
		{
			time.set(millis);
			allDay = allDayFlag;
			if (allDay && dateOnlyMode) // data stored as 00:00 on the _next_ day, so adjust date down
			{ // by one when displaying in "dateOnly" mode
				time.monthDay--;
				time.normalize(true); // need to normalize again
			}
		}
		updateButtons();
	}
	/**
	 * The flag written comes from the allDay field, and millis come from toMillis(false), so in
	 * date-only mode an all-day value is saved with the next-day shift that setMillis undoes on
	 * load.
	 */
	public String toSerializedString(boolean allDayFlag)
	{
		String s = "" + toMillis(false) + ":" + (allDay ? "1" : "0");
		return s;
	}
	public long toMillis(boolean ignoreDst)
	{
		return toMillisAdjusted(ignoreDst, 0);
	} 
	/**
	 * offsetDays only affects all-day values: 0 shifts to the next day only in date-only mode, 1
	 * keeps the shown day, 2 always shifts; e.g. all-day day 14 in date-only mode gives midnight
	 * of day 15 for 0 and midnight of day 14 for 1.
	 */
	public long toMillisAdjusted(boolean ignoreDst, int offsetDays)
	{
		if (Time.isEpoch(time))
		{
			return 0;
		}

		// need Time object to calculate offset, but don't change local time object field
		Time t = new Time(time);

		if (allDay)
		{
			t.second = 0;
			t.minute = 0;
			t.hour = 0;
			// 1 keeps the stored day, 2 always moves to the next day
			if ((dateOnlyMode && offsetDays != 1) || offsetDays == 2)
			{ // back to "next day" because in "dateOnly" mode or explicitly adjusting to end time
				t.monthDay = t.monthDay + 1;
			}
			t.normalize(true);
		}
		return t.toMillis(ignoreDst);
	}
	/**
	 * Uses the stored fields with no all-day shift, and 0 for an empty value.
	 */
	public int julianDay()
	{
		if (Time.isEpoch(time))
		{
			return 0;
		}
		else
		{
			return Time.getJulianDay(time.toMillis(false), time.gmtoff);
		}
	}

	/**
	 * Changes and returns the same object, e.g. 10:37:12 becomes 11:00:00, and 23:20 rolls to
	 * 00:00 the next day through normalize.
	 */
	public Time advanceOneHour(Time tt)
	{
		tt.hour++;
		tt.minute = 0;
		tt.second = 0;
		tt.normalize(true);
		return tt;
	}
	public void updateButtons()
	{
		if (Time.isEpoch(time))
		{
			dateButton.setText(null);
			timeButton.setText(null);
		}
		else
		{
			updateDateButton();
			if (allDay)
			{
				timeButton.setText(null);
			}
			else
			{
				updateTimeButton();
			}
		}
	}
	/**
	 * Formats a copy set to 12:00, so the field is left as is and the instant used lies well
	 * inside the day rather than near midnight.
	 */
	private void updateDateButton()
	{
		Time t = new Time(time);
		t.hour = 12;
		t.normalize(true);
		long millis = t.toMillis(false);

		int flags = DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_SHOW_WEEKDAY
						| DateUtils.FORMAT_ABBREV_WEEKDAY
						| DateUtils.FORMAT_ABBREV_MONTH;

		dateButton.setText(DateUtils.formatDateTime(activity, millis, flags));
	}
	private void updateTimeButton()
	{
		// Follows the device's 24-hour setting.
		int flags = DateFormat.is24HourFormat(activity)
						? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR
						: DateUtils.FORMAT_SHOW_TIME;
		long millis = time.toMillis(false);
		timeButton.setText(DateUtils.formatDateTime(activity, millis, flags));
	}

    /**
     * A picked date on an empty value starts from now plus one hour and becomes all-day; the old
     * copy is taken first for the change report, and the listener gets the live time object, so it
     * is normalized again after the call.
     */
    private void setDate(int year, int month, int monthDay)
    {
        Time tt = new Time(time);
        if (Time.isEpoch(time))
        {
            time.setToNow();
            advanceOneHour(time);
            allDay = true;
        }
        time.year = year;
        time.month = month;
        time.monthDay = monthDay;

        time.normalize(true);
        notifyChanged(tt, time);
        time.normalize(true);
        updateButtons();
    }

    /**
     * Picking a time always clears allDay and zeroes seconds; an empty value takes today's date
     * from now.
     */
    public void setTime(int hour, int minute)
    {
        Time tt = new Time(time);
        if (Time.isEpoch(time))
        {
            time.setToNow();
        }
        allDay = false;
        time.hour = hour;
        time.minute = minute;
        time.second = 0;

        time.normalize(true);
        notifyChanged(tt, time);
        time.normalize(true);
        updateButtons();
    }
    /**
     * With no listener nothing is blocked.
     */
    public boolean isCurrentBlocked()
    {
        if (changeListener != null)
        {
            return changeListener.isBlocked(time);
        }
        else
        {
            return false;
        }
    }

    /**
     * Opens the picker on the current value, or on now plus one hour when empty; when blocked the
     * current value is used even if empty. SDK 14 and up use the library picker, older ones the
     * platform dialog.
     */
    View.OnClickListener dateClickListener = new View.OnClickListener()
    {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v)
        {
            Time tt;
            if (isCurrentBlocked())
            {
                tt = time;
            }
            else if (Time.isEpoch(time))
            {
                tt = new Time();
                tt.setToNow();
                advanceOneHour(tt);
            }
            else
            {
                tt = time;
            }
            if (Build.VERSION.SDK_INT >= 14)
            {
                dateDialog = com.android.datetimepicker.date.DatePickerDialog.newInstance(
                                            dateSetCallback, tt.year, tt.month, tt.monthDay);
                dateDialog.setFirstDayOfWeek(firstDayOfWeek(activity));
                dateDialog.setYearRange(1970, 2036);
                dateDialog.vibrate(vibrateOnSelect);
                dateDialog.show(activity.getSupportFragmentManager(), "datePickerDialogFragment");
            }
            else
            {
                DatePickerDialog dp = new DatePickerDialog(
                                                activity, dateSetListener,
                                                tt.year, tt.month, tt.monthDay);
                dp.show();
            }
        }
    };
    private com.android.datetimepicker.date.DatePickerDialog dateDialog;
    com.android.datetimepicker.date.DatePickerDialog.OnDateSetListener dateSetCallback = new com.android.datetimepicker.date.DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(com.android.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int month, int day)
        {
            setDate(year, month, day);
        }
    };
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            setDate(year, month, day);
        }
    };
    /**
     * Chooses the start value the same way as dateClickListener and opens the library picker on
     * SDK 14 and up.
     */
    View.OnClickListener timeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Time tt;
            if (isCurrentBlocked())
            {
                tt = time;
            }
            else if (Time.isEpoch(time))
            {
                tt = new Time();
                tt.setToNow();
                advanceOneHour(tt);
            }
            else
            {
                tt = time;
            }
            if (Build.VERSION.SDK_INT >= 14)
            {
                timeDialog = com.android.datetimepicker.time.TimePickerDialog.newInstance(
                                            timeSetCallback, tt.hour, tt.minute,
                                            DateFormat.is24HourFormat(activity));
                FragmentManager fm = activity.getSupportFragmentManager();
                fm.executePendingTransactions(); // flush pending transactions before checking isAdded()
                // The show is skipped when the dialog already reports being added to the fragment
                // manager.
                if (timeDialog != null && !timeDialog.isAdded())
                {
                    timeDialog.vibrate(vibrateOnSelect);
                    timeDialog.show(fm, "timePickerDialogFragment");
                }
            }
            else
            {
                TimePickerDialog dp = new TimePickerDialog(
                                                activity, timeSetListener,
                                                tt.hour, tt.minute,
                                                DateFormat.is24HourFormat(activity));
                dp.show();
            }
        }
    };
    private com.android.datetimepicker.time.TimePickerDialog timeDialog;
    com.android.datetimepicker.time.TimePickerDialog.OnTimeSetListener timeSetCallback = new com.android.datetimepicker.time.TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
        {
            setTime(hourOfDay, minute);
        }
    };
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            setTime(hourOfDay, minute);
        }
    };

    View.OnClickListener clearClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            confirmClear();
        }
    };

    /**
     * Only the positive button of the yes/no dialog clears the value.
     */
    private void confirmClear()
    {
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    clear();
                }
            }
        };
        AppUtils.showYesNoDialog(activity, "Clear Date/Time?", "Are you sure?", yesNoListener);
    }

    /**
     * Reports the change with the new empty time before the buttons are blanked.
     */
    public void clear()
    {
        Time tt = new Time(time);
        time = new Time();
        allDay = false;

        notifyChanged(tt, time);
        time.normalize(true);
        updateButtons();
    }
    public void setListener(DateTimeChangeListener cl)
    {
        changeListener = cl;
    }
    /**
     * Time.compare returning 0 suppresses the callback, e.g. choosing the date already shown.
     */
    private void notifyChanged(Time tOld, Time tNew)
    {
        if (changeListener != null && Time.compare(tOld, tNew) != 0)
        {
            changeListener.onDateTimeChanged(tOld, tNew);
        }
    }

    /**
     * isBlocked decides whether the pickers start from the current value even when it is empty.
     */
    public interface DateTimeChangeListener
    {
        public void onDateTimeChanged(Time oldTime, Time newTime);
        public boolean isBlocked(Time thisTime);
    }

    /**
     * The context is not used; the first day comes from WeekSettings, converted to Calendar
     * numbering.
     */
    public static int firstDayOfWeek(Context context)
    {
        return toCalendarDay(WeekSettings.getFirstDayOfWeek());
    }

    /**
     * Maps Time numbering to Calendar numbering, e.g. Time.SUNDAY (0) to Calendar.SUNDAY (1); any
     * value outside the seven days throws IllegalArgumentException.
     */
    public static int toCalendarDay(int day)
    {
        switch (day)
        {
            case Time.SUNDAY: return Calendar.SUNDAY;
            case Time.MONDAY: return Calendar.MONDAY;
            case Time.TUESDAY: return Calendar.TUESDAY;
            case Time.WEDNESDAY: return Calendar.WEDNESDAY;
            case Time.THURSDAY: return Calendar.THURSDAY;
            case Time.FRIDAY: return Calendar.FRIDAY;
            case Time.SATURDAY: return Calendar.SATURDAY;
            default:
                throw new IllegalArgumentException(
                        "Argument must be between Time.SUNDAY and Time.SATURDAY");
        }
    }
}
