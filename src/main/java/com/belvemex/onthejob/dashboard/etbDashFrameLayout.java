/*
 * Abstract FrameLayout base for dashboard tiles. Subclasses must implement onBindContent, while
 * refresh and onUnload are empty hooks they may override.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Intended as a base for dashboard menu items
 */
public abstract class etbDashFrameLayout extends FrameLayout {

    public etbDashFrameLayout(Context context) {
        super(context);
    }
    public etbDashFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract void onBindContent();

    public void refresh() {

    }

    public void onUnload() {

    }
}
