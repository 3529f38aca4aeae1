// Stand-in for the maker's library class com.belvemex.calendar22.recurrencepicker.RecurrenceFormatter
// (not published anywhere): puts a repeat rule into words, as RecurrenceText does.
package com.belvemex.calendar22.recurrencepicker;

import android.content.Context;
import android.content.res.Resources;

import com.belvemex.calendar22.RecurrenceText;

/**
 * Words for a repeat rule.
 */
public class RecurrenceFormatter {
	public static String format(Context context, Resources resources, RecurrenceRule rule, boolean displayWhenDone) {
		return RecurrenceText.format(resources, rule);
	}
}
