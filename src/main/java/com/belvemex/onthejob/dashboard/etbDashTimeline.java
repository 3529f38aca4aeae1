/*
 * Dashboard tile with no data of its own. The two-argument constructor inflates the timeline
 * layout. A tap on its etbDashTimeline view passes the whole tile and a Runnable that starts
 * etbTimeline to dash.fadeOut. The tile is also registered with dash.loadAnimView, and the
 * initialized flag keeps init from running twice.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.items.etbTimeline;

public class etbDashTimeline extends etbDashFrameLayout {

	private boolean initialized = false;
	private etbDash dash;
	private Context context;

	/**
	 * Layout-inflation constructor: it does not call init, so dash stays null and no layout or
	 * listener is set up.
	 */
	public etbDashTimeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public etbDashTimeline(Context context, etbDash dash) {
		super(context);
		this.dash = dash;
		init(context);

	}

	private void init(Context context) {
		if (!initialized) {
			this.context = context;
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.etb_dash_timeline, this);

			this.findViewById(R.id.etbDashTimeline).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dash != null) {
						// Unlike the other tiles, the view handed to fadeOut is this whole tile,
						// not a child view.
						dash.fadeOut(etbDashTimeline.this, new Runnable() {

									@Override
									public void run() {
										etbDashTimeline.this.context.startActivity(new Intent(etbDashTimeline.this.context,etbTimeline.class));

									}
								});

					}

				}

			});			
			
			dash.loadAnimView(this);

	
			
			
			initialized = true;

		}

	}
	
	

	@Override
	protected void onBindContent() {

	}

}
