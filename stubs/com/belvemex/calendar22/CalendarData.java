// Stand-in for the maker's library class com.belvemex.calendar22.CalendarData (not published
// anywhere): etbApplication only declares a field of this type and uses no member of it.
package com.belvemex.calendar22;

/**
 * Calendar state the application may hold; the stand-in keeps none.
 */
public class CalendarData {
}
