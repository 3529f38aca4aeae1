/*
 * Dashboard tile for time entries, which inflates its layout and wires two taps through
 * dash.fadeOut. A tap on the background hands over a Runnable that opens etbTimeListActivity. The
 * add icon's Runnable starts etbTimeActivity with ACTION_INSERT. Both the anim view and the add
 * icon are passed to dash.loadAnimView, and the initialized flag keeps init from running twice.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbTimeActivity;
import com.belvemex.onthejob.etbTimeListActivity;

public class etbDashTimesheet extends etbDashFrameLayout {

	private boolean initialized = false;
	private etbDash dash;
	private Context context;

	/**
	 * Layout-inflation constructor: it does not call init, so dash stays null and no layout or
	 * listeners exist.
	 */
	public etbDashTimesheet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public etbDashTimesheet(Context context, etbDash dash) {
		super(context);
		this.dash = dash;
		init(context);

	}

	private void init(Context context) {
		if (!initialized) {
			this.context = context;
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.etb_dash_timesheet, this);

			this.findViewById(R.id.etbDashItemBackground).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dash != null) {
						// The tap lands on the background, but the view given to fadeOut is
						// etbDashItemAnim.
						dash.fadeOut(findViewById(R.id.etbDashItemAnim),
								new Runnable() {

									@Override
									public void run() {
										etbDashTimesheet.this.context.startActivity(new Intent(etbDashTimesheet.this.context,etbTimeListActivity.class));

									}
								});

					}

				}

			});

			
			
			
			this.findViewById(R.id.etbDashAddIcon).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dash != null) {
						
						dash.fadeOut(v,
								new Runnable() {

									@Override
									public void run() {
										Intent intent = new Intent(etbDashTimesheet.this.context, etbTimeActivity.class); 
										// ACTION_INSERT is what marks this launch as creating a
										// new entry rather than opening the list.
										intent.setAction(Intent.ACTION_INSERT);
										etbDashTimesheet.this.context.startActivity(intent);																		
									}
								});

					}

				}

			});
			
			
			
			
			
			dash.loadAnimView(findViewById(R.id.etbDashItemAnim));
			dash.loadAnimView( findViewById(R.id.etbDashAddIcon));
			
			
			
			initialized = true;

		}

	}
	
	

	@Override
	protected void onBindContent() {

	}

}
