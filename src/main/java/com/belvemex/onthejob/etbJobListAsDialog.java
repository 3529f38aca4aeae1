/*
 * Same job list screen as etbJobListActivity; onCreate adds no behavior.
 */
package com.belvemex.onthejob;

import android.os.Bundle;

public class etbJobListAsDialog extends etbJobListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
