// Stand-in for the maker's library class com.belvemex.calendar22.recurrencepicker.RecurrenceRule
// (not published anywhere): the repeat rule as the recurrence picker holds it; parsed as
// EventRecurrence does.
package com.belvemex.calendar22.recurrencepicker;

import com.belvemex.android.calendarcommon.EventRecurrence;

/**
 * A parsed repeat rule (RRULE).
 */
public class RecurrenceRule extends EventRecurrence {
}
