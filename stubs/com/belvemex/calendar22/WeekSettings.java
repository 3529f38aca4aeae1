// Stand-in for the maker's library class com.belvemex.calendar22.WeekSettings (not published
// anywhere): the first day of the week and calendar colours as the app shows them.
package com.belvemex.calendar22;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Week start and calendar colour helpers.
 */
public class WeekSettings {
	/** The locale's first day of the week as a Time weekday (0 = Sunday). */
	public static int getFirstDayOfWeek() {
		return java.util.Calendar.getInstance().getFirstDayOfWeek() - 1;
	}

	/** A calendar's colour made opaque. */
	public static int displayColor(int color) {
		return color | 0xFF000000;
	}

	public static Drawable colorDrawable(int color) {
		return new ColorDrawable(color);
	}
}
