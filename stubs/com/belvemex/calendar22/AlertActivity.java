// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the screen the alert notification opens.
package com.belvemex.calendar22;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The due reminder alerts, with "Dismiss all".
 */
public class AlertActivity extends EventListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button dismiss = (Button) root.getChildAt(1);
		dismiss.setText("Dismiss all");
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DismissAllAlarmsService.dismissAllNotifications(AlertActivity.this);
				finish();
			}
		});
	}

	@Override
	protected void load() {
		header.setText("Calendar reminders");
		rows.clear();
		eventIds.clear();
		AlertService.scanAlerts(this, rows, eventIds);
		adapter.notifyDataSetChanged();
	}
}
