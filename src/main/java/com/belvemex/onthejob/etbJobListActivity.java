/*
 * Hosts the job list fragment in a drawer activity and acts as the ToolbarHost that hands a
 * fragment's toolbar and drawer item id to the drawer setup. Back first lets the fragment dismiss
 * an open popup.
 */
package com.belvemex.onthejob;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class etbJobListActivity extends BaseDrawerActivity implements ToolbarHost {

    // Fragments
    private etbJobListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etb_job_list_activity);

        FragmentManager fm  = getSupportFragmentManager();
        listFragment = (etbJobListFragment) fm.findFragmentById(R.id.etbJobListFragment);
    }

	@Override
	public void onRestart() {
		super.onRestart();

        // The list reloads only when returning from a stopped state, not on the first start.
        listFragment.refresh();

	}

	@Override
	public void attachToolbar(int drawerItemId, Toolbar toolbar) {
		initDrawerWithId(drawerItemId, toolbar);
	}

	@Override
	public void onBackPressed() {
        boolean dismissed = listFragment.dismissPopup();
        if (!dismissed)
            super.onBackPressed();
    }
}
