/*
 * Shows when each recipient of one chat message received and read it, using the status column of
 * the message's tbtChatMessages row. ChatMsgStatusModel.StatusSummary parses that string into
 * recipient entries that back the list adapter. Data is reloaded on each resume and again whenever
 * the application's exit listener fires, which is registered in onResume and cleared in onPause.
 * updateEmptyState chooses between the list, a no-status view and a no-viewers view.
 */
package com.belvemex.onthejob.sync.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.schema.ChatMsgStatusModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EtbChatMsgInfo extends BaseActivity
{
	private static String TAG = "EtbChatMsgInfo";

	private Context context;
	private LayoutInflater inflater;
	private SQLiteDatabase database = null;


	private ListView viewerList;
	private Button doneButton;

	private Long	messageId = 0L;
	private boolean hasStatus;
	private EtbChatMsgInfo.ViewerAdapter viewerAdapter;
	
	List<ChatMsgStatusModel.RecipientStatus> viewers = new ArrayList<ChatMsgStatusModel.RecipientStatus>();

	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.etb_chat_msg_info);

		Intent intent = getIntent();
		messageId = intent.getLongExtra("etb_extra_chat_message_id", 0);
		database = JobQueries.getDatabase(context);

		Cursor cursor = JobQueries.queryById(database, "tbtChatMessages", messageId);
		// The row is checked only for existence here; finishing in onCreate skips onResume, so no
		// refresh runs for a missing message.
		if (!cursor.moveToFirst()) {
			cursor.close();
			finish();
			return;
		}
		cursor.close();

		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle("Message Info");

		viewerList = (ListView) findViewById(android.R.id.list);
		doneButton = (Button) findViewById(R.id.btnDone);

		doneButton.setOnClickListener(doneClickListener);

		findViewById(R.id.btnCancel).setVisibility(View.GONE);

		viewerAdapter = new ViewerAdapter();
		viewerList.setAdapter(viewerAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshAll();
		subscribeUpdates();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cleared so that callbacks stop refreshing while the screen is paused; onResume registers
		// a listener again.
		etbApplication.setExitListener(null);
	}

	private void subscribeUpdates()
	{
		etbApplication.setExitListener(new com.belvemex.onthejob.etbApplication.ExitListener()
		{
			@Override
			public void onExit()
			{
				// Posted through the Handler created with the activity so the refresh, which
				// touches views, runs on that Handler's thread; exceptions are printed so the
				// callback cannot crash the app.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							refreshAll();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

		});

	}


	private void refreshAll()
	{
		loadViewers();
		updateEmptyState();
		viewerAdapter.notifyDataSetChanged();
	}

	private void loadViewers() {
		// Reset first so that a missing row or a null status falls through to the no-status state.
		hasStatus = false;
		viewers.clear();
		Cursor cursor = JobQueries.queryById(database, "tbtChatMessages", messageId);
		if (cursor.moveToFirst()) {
			String statusValue = cursor.getString(cursor.getColumnIndexOrThrow("tbcmStatus"));
			if (statusValue != null) {
				ChatMsgStatusModel.StatusSummary summary = new ChatMsgStatusModel.StatusSummary(statusValue);
				// viewers is replaced with a new list; the adapter reads the field on every call,
				// so it sees the new list after notifyDataSetChanged.
				viewers = new ArrayList<ChatMsgStatusModel.RecipientStatus>(summary.recipients.values());
				hasStatus = true;
			}
		}
		cursor.close();
	}


	public void updateEmptyState()
	{
		// Three states: no status string shows android.R.id.empty; a status with zero recipients
		// shows emptyNoViewers; otherwise the list is shown.
		if (hasStatus) {
			if (viewers.size() > 0) {
				viewerList.setVisibility(View.VISIBLE);
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				findViewById(R.id.emptyNoViewers).setVisibility(View.GONE);
			} else {
				viewerList.setVisibility(View.GONE);
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				findViewById(R.id.emptyNoViewers).setVisibility(View.VISIBLE);
			}
		} else {
			viewerList.setVisibility(View.GONE);
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyNoViewers).setVisibility(View.GONE);
		}

	}


	/*
	 * Data Adapter
	 */
	protected class ViewerAdapter extends BaseAdapter
	{
		String todayDate = null;

		public ViewerAdapter() {
 			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			// Formatted with the same locale date format used for the row times, so string
			// equality tells whether a time falls on the day the adapter was created.
			todayDate = dateFormat.format(new Date(System.currentTimeMillis()));
		}

		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.etb_chat_msg_info_item, parent, false);
			} else {
				view = convertView;
			}

			ChatMsgStatusModel.RecipientStatus viewer = (ChatMsgStatusModel.RecipientStatus) getItem(position);
			view.setTag(R.id.party_email, viewer.recipientId);
			TextView text = (TextView) view.findViewById(R.id.name);
			text.setText(ChatUtils.getContactDisplayName(context, viewer.recipientId));

			// A read time implies delivery: when only the read time is set, it is shown as the
			// delivery time too. The value is written into the model object and stays there until
			// the next reload.
			if (viewer.deliveredTime == 0L && viewer.readTime > 0L) {
				viewer.deliveredTime = viewer.readTime;
			}

			TextView time = (TextView) view.findViewById(R.id.time_delivered);
			if (viewer.deliveredTime > 0) {
				time.setVisibility(View.VISIBLE);
	 			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
	 			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				String dateString = dateFormat.format(new Date(viewer.deliveredTime));
				String timeString = timeFormat.format(new Date(viewer.deliveredTime));
				// A time from today shows only the time; a time from another day shows the date
				// string, a space, and then the time.
				time.setText((todayDate.equals(dateString) ? "" : dateString + " ") + timeString);
			} else {
				time.setVisibility(View.GONE);
			}

			time = (TextView) view.findViewById(R.id.time_read);
			if (viewer.readTime > 0) {
				time.setVisibility(View.VISIBLE);
	 			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
	 			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				String dateString = dateFormat.format(new Date(viewer.readTime));
				String timeString = timeFormat.format(new Date(viewer.readTime));
				time.setText((todayDate.equals(dateString) ? "" : dateString + " ") + timeString);
			} else {
				time.setVisibility(View.GONE);
			}

			return view;
		}

		@Override public int getCount()
		{
			return viewers.size();
		}

		@Override public Object getItem(int position)
		{
			return viewers.get(position);
		}

		@Override public long getItemId(int position)
		{
			// The id is just the row position; no stable recipient id is used.
			return position;
		}
	}


	/*
	 * Click Listeners
	 */

	View.OnClickListener doneClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};


}
