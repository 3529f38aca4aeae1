/*
 * Lists the sync log entries from tbtSyncLogDisplay in a RecyclerView, newest tbsdServerTransId
 * first, and lets the user open, swipe away or dismiss each one. One cursor is held for the list:
 * reloadCursor builds it from the unviewedOnly flag, and refresh, swipe and dismiss requery it in
 * place. toggleUnviewedFilter and clearAlerts instead hand a new cursor to the adapter, and each
 * of these paths ends in updateEmptyState. The static helpers write the tbsdViewed and
 * tbsdAlertState columns and can be called from any Context. Tapping a row marks it seen and
 * starts the screen for the table it links to; the inner adapter binds rows and routes taps back
 * to the fragment.
 */
package com.belvemex.onthejob.sync;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.etbSchedule;
import com.belvemex.onthejob.etbTask;
import com.belvemex.onthejob.etbTimeActivity;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.sync.shared.ServerConsts;
import com.belvemex.onthejob.view.CursorRecyclerAdapter;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;

public class SyncLogFragment extends Fragment {
	
	/**
	 * Set in onCreate by casting the host activity, so hosting this fragment in any other activity
	 * type throws ClassCastException.
	 */
	private etbSyncStatus activity;
	private ViewGroup rootView;
	private SQLiteDatabase database;
	
	/**
	 * The one list cursor, shared with the adapter; closed in onDestroy and replaced whenever
	 * reloadCursor runs.
	 */
	private Cursor cursor;
	/**
	 * Recomputed by updateEmptyState from the cursor's row count after every change to the list.
	 */
	private boolean hasEntries;
	private RecyclerView logList;
	private SyncLogAdapter adapter;
	/**
	 * When true, reloadCursor applies no filter and every entry is listed; when false, only rows
	 * with tbsdViewed = 0 are listed. The swipe handler relies on this to decide between updating
	 * a row in place and removing it.
	 */
	private boolean unviewedOnly;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		activity = (etbSyncStatus)getActivity();
		// Registers the fragment with the host activity's options menu.
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.etb_sync_status_log_fragment, container, false);
		logList = (RecyclerView)rootView.findViewById(R.id.etbSyncLogList);
		logList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
		logList.setOnCreateContextMenuListener(this);
		// Must be fetched before setupList, because setupList calls reloadCursor, which queries
		// this database.
		database = JobQueries.getDatabase(activity);
		rootView.findViewById(R.id.etbAlertCommands).setVisibility(View.GONE);
		setupList();
		
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Skips the requery while the activity is being torn down.
		if (!activity.isFinishing()) refresh();
	}
	public void refresh() {
		// Guards against a call before onCreateView has built the cursor.
		if (cursor == null) return;
		cursor.requery();
		updateEmptyState();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		if (cursor != null) cursor.close();
		super.onDestroy();
	}
	
	private void updateEmptyState() {
        // Shows the list when the cursor has any rows and the empty header otherwise; it reads the
        // current cursor, so call it only after the cursor is requeried or replaced.
        hasEntries = cursor.getCount()>0;
        if (hasEntries) {
        	logList.setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
        } else {
        	logList.setVisibility(View.GONE);
        	rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
        }
	}
	/**
	 * The cursor has to exist before the adapter is created with it, which is why reloadCursor
	 * runs first.
	 */
	private void setupList() {
		reloadCursor();
		logList.setHasFixedSize(true);
     	RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
     	logList.setLayoutManager(layoutManager);

	    adapter = new SyncLogAdapter(activity, cursor);
		logList.setAdapter(adapter);
		
		//Swipe left or right to dismiss alert
		ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
				0,ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// Captured before the cursor changes so the same position can be notified
				// afterwards.
				final int position = viewHolder.getAdapterPosition();
				
				long id = adapter.getItemId(position);
				markEntryViewed(activity, id);
				// The swiped row is first marked viewed in the database, then the shared cursor is
				// requeried so the adapter reads the new state.
				cursor.requery();
				// With the unfiltered list the row stays in place and is only rebound (it turns
				// grey as viewed); the notification is posted to run after this callback returns.
				// With the filtered list the row no longer matches tbsdViewed = 0, so it is
				// removed from the view.
				if (unviewedOnly) {
					new Handler().post(new Runnable() {
						@Override
						public void run() { adapter.notifyItemChanged(position); }
					});
				} else {
					updateEmptyState();
					adapter.notifyItemRemoved(position);
				}
				// Lets the host activity refresh its drawer entries after the unviewed set
				// changes.
				activity.rebuildDrawerItems();
			}
		};
		final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
		itemTouchHelper.attachToRecyclerView(logList);
		updateEmptyState();
	}
	private void reloadCursor() {
		// With a null where clause every row is returned; otherwise only unviewed rows.
		String whereClause = unviewedOnly ? null : "tbsdViewed = 0";
		cursor = database.query("tbtSyncLogDisplay", null, whereClause, null, null, null, "tbsdServerTransId DESC");
	}
	public boolean isUnviewedOnly() { return unviewedOnly; }
	public void toggleUnviewedFilter() {
		unviewedOnly = !unviewedOnly;
		reloadCursor();
		// The adapter is handed the new cursor because reloadCursor created a new object rather
		// than requerying the old one.
		adapter.changeCursor(cursor);
		updateEmptyState();
	}
	public void clearAlerts() {
		NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);		 	
		// Removes the system notification posted under id 2 before marking every entry seen.
		nm.cancel(2);
		markAlertsSeen(activity, false);
		reloadCursor();
		adapter.changeCursor(cursor);
		updateEmptyState();
	}
	
	/**
	 * Returns the number of rows with tbsdViewed = 0, or 0 if the query yields no row; it opens
	 * and closes its own cursor and does not touch the fragment's.
	 */
	public static int countUnviewed(Context appContext) {
		
		SQLiteDatabase database = JobQueries.getDatabase(appContext);
		String[] columns = new String[] { "count(*) AS count" };
		String whereClause = "tbsdViewed = 0";
		Cursor cursor = database.query("tbtSyncLogDisplay", columns, whereClause, null, null, null, null);
    	int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
    	cursor.close();
    	return count;
    }

	/**
	 * Moves alerts to state 3 and reports whether any row changed. With alertsOnly true, only rows
	 * in alert state 2 are updated; with false, rows in state 2 or not yet viewed also get
	 * tbsdViewed = 1. For example, with alertsOnly false, a row in state 0 with viewed 0 becomes
	 * state 3 and viewed 1.
	 */
	public static boolean markAlertsSeen(Context appContext, boolean alertsOnly) {
		
		SQLiteDatabase database = JobQueries.getDatabase(appContext);
		ContentValues cv = new ContentValues();
		
		String whereClause = "tbsdAlertState = 2";
    	if (!alertsOnly) {
    		cv.put("tbsdViewed", 1L);
    		whereClause += " OR tbsdViewed != 1";
    	}
    	cv.put("tbsdAlertState", 3);

    	return database.update("tbtSyncLogDisplay", cv, whereClause, null) > 0;
}
	/**
	 * Marks a single entry viewed and puts its alert in state 3; it affects no row if the id is
	 * not found.
	 */
	public static void markEntryViewed(Context appContext, long id) {
		
		SQLiteDatabase database = JobQueries.getDatabase(appContext);
		ContentValues cv = new ContentValues();
		
    	cv.put("tbsdViewed", 1L);
    	cv.put("tbsdAlertState", 3);
						
    	String whereclause = "_id = " + id;
		database.update("tbtSyncLogDisplay", cv, whereclause, null);
	}
    /**
     * Loads the tapped row, marks it seen, refreshes pending alerts, then launches the screen for
     * its linked record; it returns silently if the row is gone.
     */
    public void openEntry(View entryView, int position, long id) {
    	Intent intent = null;
    	boolean result = false;
		
    	String where = "_id = " + id;
		Cursor cursor = database.query("tbtSyncLogDisplay", null, where, null, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		String tableName = cursor.getString(cursor.getColumnIndexOrThrow("tbsdLinkedTableName"));
		long targetId = cursor.getLong(cursor.getColumnIndexOrThrow("tbsdLinkedTableId"));
		long jobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbsdJobId"));
		String tableSubName = cursor.getString(cursor.getColumnIndexOrThrow("tbsdTableSubName"));
		cursor.close();

    	ContentValues cv = new ContentValues();
    	cv.put("tbsdViewed", 1L);
    	cv.put("tbsdAlertState", 3);
		
		// When the entry links to a record, every log row for that same table and record id is
		// marked, so opening one change also clears its siblings; otherwise only this row is
		// marked.
		String whereclause = where;
		String[] whereArgs = null;
		if (tableName != null) {
			whereclause = "tbsdLinkedTableName = ? AND tbsdLinkedTableId = " + targetId;
			whereArgs = new String[] { tableName };
		}
		database.update("tbtSyncLogDisplay", cv, whereclause, whereArgs);
		etbSyncNotifications.showPendingAlerts(activity);
		
		// A link with no table name or a zero target id only marks the rows and opens nothing.
		if (tableName != null && targetId != 0) {
	
		    if (tableName.equals("tbtJobs")) {
		    	intent = AppUtils.getItemsStripIntent(activity);
		    	intent.setAction(Intent.ACTION_EDIT);
		    	intent.putExtra("etb_extra_job_id", targetId);
		    	intent.putExtra("etb_extra_context", "etb_extra_context_job");
		    	result = true;
		    } else if (tableName.equals("tbtJobItems")) {
		    	
		    	// A local job item opens the job strip in job context; otherwise the item strip in
		    	// job-item context. Both receive the job id and item id.
		    	if (AppUtils.isJobItemLocal(database, targetId)) {
		    		intent = new Intent(activity, etbItemsStripJob.class);
    		    	intent.putExtra("etb_extra_context", "etb_extra_context_job");
		    	} else {
		    		intent = new Intent(activity, etbItemsStripJobItem.class);
    		    	intent.putExtra("etb_extra_context", "etb_extra_context_job_item");
		    	}
		    	intent.setAction(Intent.ACTION_EDIT);
		    	intent.putExtra("etb_extra_job_id", jobId);		    	
		    	intent.putExtra("etb_extra_job_item_id", targetId);
		    	result = true;
		    	
		    } else if (tableName.equals("tbtSchedule")) {
		    	intent = new Intent(activity, etbSchedule.class);
		     	intent.putExtra("etb_extra_schedule_id", targetId);
		    	result = true;
		    } else if (tableName.equals("tbtTasks")) {
		    	intent = new Intent(activity, etbTask.class);
		     	intent.putExtra("etb_extra_task_id", targetId);
		     	// Task rows whose sub-table is tbtActionNotes open the task screen with task type
		     	// 100.
		     	if ("tbtActionNotes".equals(tableSubName)) intent.putExtra("etb_extra_task_type", 100);
		    	result = true;
		    } else if (tableName.equals("tbtNumbers")) {
		    	intent = new Intent(activity, etbTimeActivity.class);
		     	intent.putExtra("etb_extra_number_id", targetId);
		    	result = true;
		    } else if (tableName.equals("tbtNotes")) {
		    	// A zero job id is looked up from tbvNotesWithJobId for this note, defaulting to 0
		    	// when not found.
		    	if(jobId == 0) {
		    		String nwhere = "_id = " + targetId;
		    		jobId = JobQueries.queryLong(database, "tbvNotesWithJobId", "tbntJobId", nwhere, 0L);
		    	}
		    	intent = new Intent(activity, etbNote.class);
		    	intent.setAction(Intent.ACTION_EDIT);
		    	intent.putExtra("etb_extra_note_id", targetId);
				intent.putExtra("etb_extra_job_id", jobId);
		    	result = true;
		    }
		    // result stays false for any other table name, so no activity is launched and intent
		    // is never used null.
		    if (result) AppUtils.launchActivity(activity, intent);
		} 
    }
    /**
     * Always consumes the long click so the short-click handler does not also fire.
     */
    public boolean onEntryLongClick(View entryView, int position, long id) {
    	
    	showActionMenu(id);
		
		return true;
   }
		
	
	/**
	 * Builds a one-item menu whose first id is the entry id; the selection is passed to
	 * onMenuAction with that id.
	 */
	private void showActionMenu(long id) {
		
		ContextMenu2.ActionListener actionListener = new ContextMenu2.ActionListener() {
			@Override
			public void onItemSelected(Context context, int actionItemId, long id, long id2, long id3, String param) {
				onMenuAction(actionItemId, id, id2, id3, param);
			}
		};
		
		ContextMenu2 menu = new ContextMenu2(activity, actionListener);
		menu.setTitle("Action");
		menu.setFirstId(id);
		menu.addItem(11001, 0, "Dismiss", R.drawable.delete);
    
		menu.show();
	}
	
	/**
	 * Handles only item 11001, which marks the entry viewed and refreshes the list and drawer,
	 * returning true; any other id returns false.
	 */
	public boolean onMenuAction(int actionItemId, long id, long id2, long id3, String param) {
		switch (actionItemId) {
		case 11001: /* dismiss */
			markEntryViewed(activity, id);
			cursor.requery();
			updateEmptyState();
			activity.rebuildDrawerItems();
			return true;

		default:
			return false;
		}
	}
    
    /**
     * Binds the fragment's log cursor to rows; as an inner class it reads the fragment's database
     * for initials lookups and calls back into openEntry and onEntryLongClick.
     */
    public class SyncLogAdapter extends CursorRecyclerAdapter {
		
		private Context context;
		
		public SyncLogAdapter(Context context, Cursor cursor) {
			super(cursor);
			this.context = context;
		}
		@Override
		protected void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
			// The cast holds because createHolder only ever builds SyncLogHolder instances.
			bindHolder((SyncLogHolder)holder, position, cursor);
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
		public SyncLogHolder createHolder(ViewGroup parent, int viewType) {
			
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.etb_sync_log_list_item, parent, false);
			SyncLogHolder holder = new SyncLogHolder(v);
			
			return holder;
		}
		
		protected void bindHolder(final SyncLogHolder holder, int position, Cursor cursor) {

	    	String s;
	    	
			// The row id is stored as a tag so the click listeners below read the id of the row
			// currently bound, not one captured when the holder was created.
			holder.rowView.setTag(R.id.id, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			boolean viewed = cursor.getInt(cursor.getColumnIndexOrThrow("tbsdViewed")) != 0;
			
			// Set on every bind because holders are recycled; unviewed rows get 0, a transparent
			// background.
			holder.rowView.setBackgroundColor(viewed ? 0xffe0e0e0 : 0);
		
			String changeType = cursor.getString(cursor.getColumnIndexOrThrow("tbsdChangeType"));
		    if (changeType.equals(ServerConsts.NEW)) {
		        holder.actionIcon.setImageResource(R.drawable.add_16);
		    } else if (changeType.equals(ServerConsts.UPDATE)) {
		        holder.actionIcon.setImageResource(R.drawable.pencil_16);
		    } else if (changeType.equals(ServerConsts.DELETE)) {
		        holder.actionIcon.setImageResource(R.drawable.delete_16);
		    }
		    
		    String changedByInit = null;
	        // Initials come from tbtSyncContactSetup and are cut to three characters, so "ABCD"
	        // shows as "ABC"; an id of 0 leaves the text null and clears the view.
	        long changedBy = cursor.getLong(cursor.getColumnIndex("tbsdChangedByContactId"));
	        if (changedBy != 0) {
	        	String wh = "_id = " + changedBy;
	        	changedByInit = JobQueries.queryString(database, "tbtSyncContactSetup", "tbssContactInitials", wh);
	        	if ((changedByInit != null) && (changedByInit.length() > 3)) 
	        		changedByInit = changedByInit.substring(0,3);
	        }
	        holder.changedBy.setText(changedByInit);
		    
		    String tableName = cursor.getString(cursor.getColumnIndexOrThrow("tbsdTableName"));
		    
		    if (tableName.equals("tbtJobs")) {
		        holder.typeIcon.setImageResource(R.drawable.lorry);
		    } else if (tableName.equals("tbtJobItems")) {
		        holder.typeIcon.setImageResource(R.drawable.lorry_flatbed);
		    } else if (tableName.equals("tbtEvents")) {
		        holder.typeIcon.setImageResource(R.drawable.date);
		    } else if (tableName.equals("tbtSchedule")) {
		        holder.typeIcon.setImageResource(R.drawable.date);
		    } else if (tableName.equals("tbtTasks")) {
		        String tableSubName = cursor.getString(cursor.getColumnIndexOrThrow("tbsdTableSubName"));
	    		holder.typeIcon.setImageResource("tbtActionNotes".equals(tableSubName) ? R.drawable.note :R.drawable.task_blue);
		    } else if (tableName.equals("tbtContacts")) {
		        holder.typeIcon.setImageResource(R.drawable.group);
		    } else if (tableName.equals("tbtLocations")) {
		        holder.typeIcon.setImageResource(R.drawable.map);
		    } else if (tableName.equals("tbtNotes")) {
		        holder.typeIcon.setImageResource(R.drawable.note);
		    } else if (tableName.equals("tbtFiles")) {
		        holder.typeIcon.setImageResource(R.drawable.sound_or_camera);
		    }
		
	        String owner = null;
	        // Same lookup and three-character cut as for the changed-by initials, using the owner
	        // contact id.
	        long ownerId = cursor.getLong(cursor.getColumnIndex("_syncOwnerContactId"));
	        if (ownerId != 0) {
	        	String wh = "_id = " + ownerId;
	        	owner = JobQueries.queryString(database, "tbtSyncContactSetup", "tbssContactInitials", wh);
	        	if ((owner != null) && (owner.length() > 3)) 
	        		owner = owner.substring(0,3);
	        }
	        holder.ownerInitials.setText(owner);

	    	String text1 = cursor.getString(cursor.getColumnIndexOrThrow("tbsdText1"));
	    	String text2 = cursor.getString(cursor.getColumnIndexOrThrow("tbsdText2"));
		   	
	    	// Visibility is reset on every bind so a recycled holder always shows text1 and text2
	    	// and hides text2Lines.
	    	holder.text1.setVisibility(View.VISIBLE);
	    	holder.text2.setVisibility(View.VISIBLE);
	    	holder.text2Lines.setVisibility(View.GONE);

		   	holder.text1.setText(text1);
		   	
		   	// text2 is passed through CheckListView.toImageSpans before display instead of being
		   	// set as plain text.
		   	holder.text2.setText(CheckListView.toImageSpans((CharSequence)text2));
		   	
		   	// tbsdServerTransId is read as an epoch time in milliseconds and shown relative to
		   	// now.
		   	s = (String)DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("tbsdServerTransId")));
		    holder.date.setText(s);
		    
			// Strike-through is both set and cleared explicitly, because a recycled holder may
			// still carry the flag from a deleted entry bound earlier.
			if (changeType.equals(ServerConsts.DELETE)) {
				holder.text1.setPaintFlags(holder.text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.text2.setPaintFlags(holder.text2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.text2Lines.setPaintFlags(holder.text2Lines.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.text1.setPaintFlags(holder.text1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				holder.text2.setPaintFlags(holder.text2.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				holder.text2Lines.setPaintFlags(holder.text2Lines.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}

			holder.rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = holder.getAdapterPosition();
	    			long id = (Long)view.getTag(R.id.id);
	    			openEntry(view, position, id);
				}
			});
			holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					int position = holder.getAdapterPosition();
	    			long id = (Long)view.getTag(R.id.id);
	    			return onEntryLongClick(view, position, id);
				}
			});
		}
			
		/**
		 * Caches the row's child views once per inflated item so binding avoids repeated
		 * findViewById calls.
		 */
		public class SyncLogHolder extends RecyclerView.ViewHolder {
	        public View rowView;
	        public ImageView actionIcon;
	        public TextView changedBy;
	        public ImageView typeIcon;
	        public TextView ownerInitials;
	        public TextView text1;
	        public TextView text2;
	        public TextView text2Lines;
	        public TextView date;
	        
	        public SyncLogHolder(View itemView) {
	            super(itemView);
	            rowView = itemView;
	        	
	        	actionIcon = (ImageView)rowView.findViewById(R.id.etbActionIcon);
	        	changedBy = (TextView)rowView.findViewById(R.id.etbChangedBy);
	            typeIcon = (ImageView)rowView.findViewById(R.id.etbIcon);
			    ownerInitials = (TextView)rowView.findViewById(R.id.etbOwnerInitials);
			    text1 = (TextView)rowView.findViewById(R.id.etbText1);
			    text2 = (TextView)rowView.findViewById(R.id.etbText2);
			    text2Lines = (TextView)rowView.findViewById(R.id.etbText2Lines);
			    date = (TextView)rowView.findViewById(R.id.etbDate);
	        }
	    }
	}
}
