/*
 * Hosts the job item list fragment in a drawer activity with the job item band shown; Back first
 * lets the fragment close an open popup and only leaves the screen when nothing was dismissed.
 */
package com.belvemex.onthejob;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class etbJobItemListActivity extends BaseDrawerActivity {

    // Fragments
    private etbJobItemListFragment itemListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showJobItemBand = true;
        setContentView(R.layout.etb_job_item_list_activity);

        FragmentManager fm = getSupportFragmentManager();
        itemListFragment = (etbJobItemListFragment) fm.findFragmentById(R.id.etbJobItemListFragment);
    }

    @Override
    public void onBackPressed() {
	    boolean dismissed = itemListFragment.dismissPopup();
	    if (!dismissed)
		    super.onBackPressed();
	}

}
