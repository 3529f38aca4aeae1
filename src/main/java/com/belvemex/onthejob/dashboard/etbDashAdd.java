/*
 * Dashboard tile with one button that opens an "Add New" menu offering either a new job or a
 * reminder without a job. The menu listener sends the chosen action id to handleMenuAction.
 * showAddMenu is static, so other screens can show the same menu with their own listener. When the
 * dash was opened as a popup, it is finished after the new-job screen starts.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbTaskList;

public class etbDashAdd extends etbDashFrameLayout {

	private etbDash dash;
	Context context;
	/**
	 * Guards inflateView so the layout and click listener are set up only once per view.
	 */
	boolean initialized = false;
	
	public etbDashAdd(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public etbDashAdd(Context context, etbDash dash) {
		super(context);
		this.dash = dash;
		inflateView(context);
	}

	private void inflateView(Context context) {

		if (initialized) {
			return;
		}

		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.etb_dash_add, this);
		findViewById(R.id.etbDashMenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						showAddMenu(etbDashAdd.this.context, menuListener);
					}
				});
		// Registers this tile so fadeOut on the dash dims it when another tile is tapped.
		dash.loadAnimView(this);
		initialized = true;
	}

	@Override
	protected void onBindContent() {
	}

	// Menu Handling Stuff
	ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int actionId,
				long objectId, long childId, long flags, String payload) {
			handleMenuAction(actionId, objectId, childId, flags, payload);
		}
	};

	public static void showAddMenu(Context context,
			ContextMenu2.ActionListener listener) {
		ContextMenu2 addMenu = new ContextMenu2(context, listener);
		addMenu.setTitle("Add New");
		addMenu.addItem(1, 0, "New Job", R.drawable.lorry);
		addMenu.addItem(2, 0,
				"New Reminder - Without a Job", R.drawable.task_blue);
		addMenu.show();
	}

	/**
	 * Action ids 1 and 2 match the items added in showAddMenu. Id 3 is accepted with no action;
	 * any other id returns false.
	 */
	public boolean handleMenuAction(int actionId, long objectId, long childId,
			long flags, String payload) {
	
		switch (actionId) {
		
		case 1:
		{
			Intent intent = AppUtils.getItemsStripIntent(context);
			intent.setAction(Intent.ACTION_INSERT);
			context.startActivity(intent);
			// The popup flag comes from the dash's launching intent.
			if (dash.getIntent().getBooleanExtra("etb_extra_dash_as_popup", false)) {
				dash.finish();
			}
			return true;
		}
		case 2:
		{
			// The dash is passed as the popup dash only when it was opened as a popup; otherwise
			// null is passed.
			etbDash taskPopupDash = (dash.getIntent().getBooleanExtra("etb_extra_dash_as_popup", false) ? dash : null); 
			etbTaskList.openTaskScreen(context, "preferences_show_orphan_task_msg_from_menu", taskPopupDash, dash);		
			return true;
		}
		case 3:
			return true;
		default:
			return false;
		}
	}
}
