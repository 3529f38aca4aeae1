/*
 * Stand-in for com.android.datetimepicker.time.RadialPickerLayout of the AOSP datetimepicker
 * library (frameworks/opt/datetimepicker), which Maven Central does not serve. The app names it
 * only as the first parameter of TimePickerDialog.OnTimeSetListener; the stand-in dialog shows
 * Android's own time picker and passes null there.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The clock-face layout of the AOSP time picker (not drawn by this stand-in).
 */
public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context, AttributeSet attrs) {
        // Only FrameLayout's constructor runs here; the library's constructor also adds the
        // clock-face child views.
        super(context, attrs);
    }
}
