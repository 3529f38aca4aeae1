/*
 * Gives time and mileage screens one drawer setup step that a hosted fragment can call with its
 * own toolbar and drawer item id.
 */
package com.belvemex.onthejob;

import android.support.v7.widget.Toolbar;

/**
 * BaseDrawerActivity of the time and mileage screens (etbTimeActivity, etbTimeListActivity). The
 * list screen's fragment makes the activity a top-level drawer screen through setupToolbar.
 */
public class ThemedActivity extends BaseDrawerActivity {

	/** Drawer setup for the given drawer item id (6 = Time & Mileage) and the screen's toolbar. */
	protected void setupToolbar(int drawerItemId, Toolbar toolbar) {
		// Passes both arguments unchanged to the inherited drawer setup.
		initDrawerWithId(drawerItemId, toolbar);
	}
}
