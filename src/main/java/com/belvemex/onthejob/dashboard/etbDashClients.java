/*
 * Dashboard tile whose click fades the other tiles and then opens the client list screen. It
 * inflates once and registers itself with the dash for dimming.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbClientList;

public class etbDashClients extends etbDashFrameLayout {

	private Context context;

	private boolean inflated = false;

	private etbDash dash;

	public etbDashClients(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public etbDashClients(Context context, etbDash dash) {
		super(context);
		this.dash = dash;
		inflateView(context);
	}

	private void inflateView(Context context) {

		if (inflated) {
			return;
		}

		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService
			  (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.etb_dash_contacts, this);
		findViewById(R.id.etbDashContacts).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The AttributeSet constructor leaves dash null, and in that case a click does
				// nothing.
				if (dash != null) {
					dash.fadeOut(etbDashClients.this, new Runnable() {

						@Override
						public void run() {
							etbDashClients.this.context.startActivity(new Intent(etbDashClients.this.context, etbClientList.class));
						}
						
					});
				}
			}
		});
		dash.loadAnimView(this);
		inflated = true;
	}

	@Override
	protected void onBindContent() {
	}


}
