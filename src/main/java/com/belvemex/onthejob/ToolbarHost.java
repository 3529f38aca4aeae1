package com.belvemex.onthejob;

import android.support.v7.widget.Toolbar;

/**
 * An activity that takes a fragment's toolbar into its drawer setup (etbJobListFragment in
 * etbJobListActivity).
 */
public interface ToolbarHost {

	/** Makes the host the top-level drawer screen of the given drawer item id, with this toolbar. */
	void attachToolbar(int drawerItemId, Toolbar toolbar);
}
