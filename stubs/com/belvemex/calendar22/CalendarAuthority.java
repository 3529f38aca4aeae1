// Stand-in for the maker's library class com.belvemex.calendar22.CalendarAuthority (not published
// anywhere): names the calendar provider the module works on, Android's own.
package com.belvemex.calendar22;

import android.provider.CalendarContract;

/**
 * The authority of the Android calendar provider, "com.android.calendar".
 */
public class CalendarAuthority {
	public static String getAuthority() {
		return CalendarContract.AUTHORITY;
	}
}
