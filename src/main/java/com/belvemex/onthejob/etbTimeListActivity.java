package com.belvemex.onthejob;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class etbTimeListActivity extends ThemedActivity {
	/**
	 * etbTimeListActivity: shows the list of time entries.
	 */

	public static final Boolean DEBUG_LOGGING = false;
	public static final Boolean DEBUG_TRACE   = false;


	private etbTimeListFragment listFragment;


	/**
	 * OnCreate: a non-null savedInstanceState (e.g. after rotation) finishes this activity
	 * without initializing it.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// On recreation with saved state the activity closes before setContentView, so
		// listFragment is never looked up.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		setContentView(R.layout.etb_time_list_activity);

		// Lookup list fragment
		listFragment = (etbTimeListFragment) getSupportFragmentManager().findFragmentById(R.id.etbTimeListFragment);
	}

	/**
	 * onRestart - restarts the list fragment pages
	 */
	@Override
	public void onRestart() {

		if (DEBUG_LOGGING) {Log.i("etbTimeListActivity", "onRestart()");}

		super.onRestart();

		// Reloads the list pages after another activity was on top, so edits made there are shown.
		listFragment.restartPages();
	}


	/**
	 * onBackPressed override: the list fragment may dismiss a popup instead
	 */
	@Override
	public void onBackPressed() {

		// The first back press only closes an open popup; the activity closes only when there was
		// none.
		if (!listFragment.dismissPopupMenu()) {
			super.onBackPressed();
		}
	}


	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		
		super.onPause();
	}


	/**
	 * onActivityResult: pass the result on to the list fragment
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (DEBUG_LOGGING) {Log.i("etbTimeListActivity", "onActivityResult()");}

		// listFragment stays null when onCreate finished early.
		if (listFragment != null) {
			listFragment.processActivityResult(requestCode, resultCode, intent);
		}
	}
}
