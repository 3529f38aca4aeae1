/*
 * Dashboard tile that lists up to twelve open tasks assigned to nobody or to the user, read from
 * tbvTasksTasks in the order the task-list preferences choose. The two-argument constructor runs
 * init, which inflates the layout, opens the cursor, attaches TaskAdapter and wires the cover and
 * add icon so that each tap hands dash.fadeOut a Runnable. The cover's Runnable opens etbTaskList,
 * and the add icon's Runnable calls etbTaskList.openTaskScreen. On its first bind, TaskAdapter
 * measures the tile once to learn how many rows fit and how wide titles may be, then hides rows
 * that do not fit and shortens long titles. The cursor stays open while the view is attached and
 * is closed when it is detached.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbTaskList;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;

/**
 * Widget showing top tasks.
 */
public class etbDashTasks extends etbDashFrameLayout {

	/**
	 * Shared with TaskAdapter.bindView, which also uses it to look up caller names for phone
	 * tasks.
	 */
	private SQLiteDatabase database;
	/**
	 * Owned by this view: opened in loadCursor, handed to the adapter in setupList, closed in
	 * onDetachedFromWindow.
	 */
	private Cursor cursor;

	private TaskAdapter adapter;
	private boolean initialized = false;
	private etbDash dash;
	private Context context;
	/**
	 * Row cap used both as the SQL LIMIT in loadCursor and as the upper bound in
	 * TaskAdapter.getCount.
	 */
	private int lineCount;
	private ListView listView;

	/**
	 * Layout-inflation constructor: it does not call init, so dash stays null and no list, cursor
	 * or listeners are set up.
	 */
	public etbDashTasks(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public etbDashTasks(Context context, etbDash dash) {
		super(context);
		this.dash = dash;
		init(context);
		

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	    // The cursor is null if init never ran, and the isClosed check avoids closing it a second
	    // time.
	    if ((cursor != null) && (!cursor.isClosed()))
	    	cursor.close();		
	}

	private void init(Context context) {
		// Guard so a repeated call leaves the existing layout and listeners alone.
		if (!initialized) {
			this.context = context;
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.etb_dash_tasks, this);
			
			final ListView listView = (ListView) findViewById(R.id.etbDashTasksList);
			listView.setVerticalScrollBarEnabled(false);

			
			// Order matters: lineCount must be set before loadCursor uses it as LIMIT, and the
			// cursor must exist before setupList builds the adapter on it.
			setTaskLineCount(inflater);			
			loadCursor();
			setupList();
			setupEmptyState();

			this.findViewById(R.id.etbDashTasksCover).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dash != null) {
						
						dash.fadeOut(findViewById(R.id.etbDashItemAnim),
								new Runnable() {

									@Override
									public void run() {
										Intent intent = new Intent(etbDashTasks.this.context,etbTaskList.class);
										etbDashTasks.this.context.startActivity(intent);																		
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
										etbDash dashPopupHandler = null;
										
										Intent dashIntent = dash.getIntent();
										// A dash launched as a popup is passed as the popup
										// handler; otherwise null goes in that place, while dash
										// itself is always the last argument.
										boolean isDashAsPopup = dashIntent.getBooleanExtra("etb_extra_dash_as_popup", false);

										if (isDashAsPopup) {
											dashPopupHandler = dash;
										} 
										
										etbTaskList.openTaskScreen(etbDashTasks.this.context,"preferences_show_orphan_task_msg_from_menu", dashPopupHandler,dash); 
																		
									}
								});

					}

				}

			});
			
			
			dash.loadAnimView(findViewById(R.id.etbDashItemAnim));
			dash.loadAnimView(findViewById(R.id.etbDashAddIcon));
						
			initialized = true;

		}

	}

	private void setTaskLineCount(LayoutInflater inflater) {
		// Fixed at twelve rows; the inflater argument is not read.
		lineCount = 12;
		
	}

	/**
	 * Empty column and view mappings, so SimpleCursorAdapter binds nothing itself and bindView
	 * fills each row by hand.
	 */
	static final String[] noFromColumns = {};

	static final int[] noToViews = {};

	private void loadCursor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String sortOrder = getSortOrder(preferences);

		String[] projection = {
				"_id",
				"tbtsType", 
				"tbtsDueDate",
				"tbtsDescription",
				"tbtsPriority",
				"tbtsJobId",
				"tbtsCallContactId"
		};

		database = JobQueries.getDatabase(context);
				
		// Incomplete tasks whose tbtsWho is null, blank after trimming, or contains <Me>.
		String selection = 
			"tbtsCompleted = 0 " +
			" AND  ( trim(ifnull(tbtsWho,'')) = '' "  +
			"  OR tbtsWho LIKE '%<Me>%' )";				
		
		
		String limit = "" + lineCount;		
		cursor = database.query("tbvTasksTasks", projection, selection, null, null, null, sortOrder, limit);

	}

	/**
	 * Get "order by" clause based on the task page preferences.
	 */
	public static String getSortOrder(SharedPreferences preferences) {

		String preferenceGroupView = preferences.getString("preferences_task_list_view_group", "PRIORITY");
		String preferenceSortView = preferences.getString("preferences_task_list_view_sort", "DUE");

		// The CASE gives undated tasks (null or 0) a 1, so they sort after dated ones, which run
		// earliest first.
		String sortColumnNull =  "(CASE WHEN ifnull(tbtsDueDate,0) = 0 THEN 1 ELSE 0 END), tbtsDueDate"; 
		String sortColumnNonNull = "tbtsPriority DESC, " + sortColumnNull;
		
		// Example: with the defaults (group PRIORITY, sort DUE) priority comes first, then the
		// due-date terms; only when neither preference is PRIORITY does priority fall behind the
		// due date.
		String sortOrder = 
			( ("PRIORITY".equals(preferenceGroupView))
				||  
				("PRIORITY".equals(preferenceSortView)) )
			?
				(sortColumnNonNull) 				
			:
				(sortColumnNull  + ", " + "tbtsPriority" + " DESC");
		
		// Always sort by date created within the same sort criteria. Most recent first.
		sortOrder += ",tbtsRecDateCreated DESC";		
						
		return sortOrder;		
	}
	

	public static boolean isGroupedByPriority(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String preferenceGroupView = preferences.getString("preferences_task_list_view_group", "PRIORITY");
		String preferenceSortView = preferences.getString("preferences_task_list_view_sort", "DUE");			
		
		// Same test getSortOrder uses to choose priority-first ordering, with the same defaults.
		return   (("PRIORITY".equals(preferenceGroupView))
					||  ("PRIORITY".equals(preferenceSortView)));
		
		
	}	
	
	
	private void setupList() {
 
		adapter = new TaskAdapter(context, cursor);
		
		listView = (ListView) findViewById(R.id.etbDashTasksList);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);

		
		
		
	}

	private class TaskAdapter extends SimpleCursorAdapter {

		/**
		 * Measure specs built once in the constructor; unspecifiedSpec lets a row take its natural
		 * height.
		 */
		int unspecifiedSpec;
		int zeroExactSpec;

		/**
		 * Rows that fit in the list's measured height, found on the first bind; rows at or past
		 * this position are hidden.
		 */
		int visibleCount = 0;
		boolean firstMeasure =  true;
		
		/**
		 * Pixel widths from the title's paint: the title area, the " ()" that wraps the lead name,
		 * and the ".." added when text is cut.
		 */
		int titleWidth;
		int suffixWidth;
		int ellipsisWidth;
		
		Paint paint;
		
		
		public TaskAdapter(Context context, Cursor c) {
			super(context, R.layout.etb_dash_task_item, c, noFromColumns, noToViews);
			
			this.unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			this.zeroExactSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);			

		}

		@Override
		public boolean areAllItemsEnabled() {
			// Rows are never enabled, so the list does not select or click them.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public void bindView(View layout, Context context, Cursor cursor) {
			super.bindView(layout, context, cursor);
			
			// Measure once to learn the title width and how many rows fit in the list.
			if (firstMeasure) {			 
				firstMeasure = false; 
								
				   // Measures the whole tile, using its layout parameters as exact sizes, so the
				   // list has a width and height before the first row is sized; the cast assumes
				   // the parent is a LinearLayout.
				   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
				   etbDashTasks.this.measure(
						   View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
						   View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
						   );
				   
				layout.measure(View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.EXACTLY), unspecifiedSpec);				
				TextView text = (TextView) layout.findViewById(R.id.etbTaskTitle);
				paint = text.getPaint();				
				titleWidth = text.getMeasuredWidth();
				suffixWidth = (int) paint.measureText(" ()");
								
					ellipsisWidth = (int) paint.measureText("..");
					
					// Example: a 300 px list with 48 px rows gives 6 visible rows by integer
					// division.
					visibleCount = listView.getMeasuredHeight() / layout.getMeasuredHeight();
				 				
			}

			// Rows that would not fit are made INVISIBLE and left unfilled.
			if (cursor.getPosition() >= visibleCount) {
				layout.setVisibility(View.INVISIBLE);
				return;
			}
			layout.setVisibility(View.VISIBLE);
							
			
			int typeColumnIndex= cursor.getColumnIndex("tbtsDueDate");
			long typeValue = cursor.getLong(typeColumnIndex);
			
			TextView text = (TextView) layout.findViewById(R.id.etbTaskWhen);
			
	 
			
			// A due date of 0 or less (SQLite reads null as 0) hides the time text but keeps its
			// space with INVISIBLE.
			if (typeValue > 0) {		
				
				text.setText(DateUtils.getRelativeTimeSpanString(typeValue));
				text.setVisibility(View.VISIBLE);
			} else {
				text.setText(null);
				text.setVisibility(View.INVISIBLE);
			}

			
			// Icon			
			ImageView img = (ImageView) layout.findViewById(R.id.etbTaskPriority);

			typeColumnIndex= cursor.getColumnIndex("tbtsPriority");
			typeValue = cursor.getInt(typeColumnIndex);

			// Priority 2 shows a red flag and 1 a yellow one; any other value removes the icon
			// with GONE.
			if  ( typeValue == 2) {
				img.setVisibility(View.VISIBLE);						
				img.setImageResource(R.drawable.flag_red_16);
			} else if ( typeValue == 1) {
				img.setVisibility(View.VISIBLE);						
				img.setImageResource(R.drawable.flag_yellow_16);		
			}
			else {
				img.setVisibility(View.GONE);						
			}


			// Description

			text = (TextView) layout.findViewById(R.id.etbTaskTitle);

			String description = cursor.getString(cursor.getColumnIndex("tbtsDescription"));
			description = CheckListView.formatData(description, true, CheckListView.ExportFormat.CODE);
					
			// For phone tasks, include the caller to the description.
			int type = cursor.getInt(cursor.getColumnIndex("tbtsType"));
						    
			// Type 1 tasks carry a contact id, and the contact's display name is prefixed unless
			// the description already contains it; e.g. Ann and Call back give Ann: Call back.
			if (type == 1) { 
				long callContactId = cursor.getLong(cursor.getColumnIndex("tbtsCallContactId"));
				 
				String name = JobQueries.queryString(database, 
						"tbtContacts", "tbcnAndroidDisplayName","_id="+callContactId );
							
				if (name != null) {
					if (description == null) {
						description = name;
					} else {
						if (description.indexOf(name) < 0)  //No duplication of lead name and description
							description = name + ": " + description;
					}
				}
			}
			
			long jobId = cursor.getLong(cursor.getColumnIndex("tbtsJobId"));
			// No lead name shows the description alone, no description shows the lead name alone,
			// otherwise both appear as description (lead).
			String leadName = JobQueries.getLeadContactName(context, jobId);
			if (TextUtils.isEmpty(leadName)) {
				text.setText(CheckListView.toImageSpans(description));
			}  else if (TextUtils.isEmpty(description)) {
				text.setText(leadName);
			} else { //  Description and lead name
				
				
				// Truncate description and name according to the title width.
				int leadNameWidth = (int) paint.measureText(leadName);
				int descriptionWidth = (int) paint.measureText(description);
				// Truncate text if it is too long for onscreen
				if (descriptionWidth + suffixWidth + leadNameWidth > titleWidth) {
					
					// At most the first 8 characters of the lead name, plus "..".
					String shortLeadName =  
							( (leadName.length() > 8 ) ? leadName.substring(0, 8) : leadName ) +
							".."; 
						int shortLeadNameWidth = (int) paint.measureText(shortLeadName);							
						// Example: titleWidth 200, description 120, suffix 10, ellipsis 6; if the
						// short lead name fits, the full lead name is cut to what fits in
						// 200-120-10-6 = 64 px; otherwise the short name is kept and the
						// description is cut to the space left.
						if ( (descriptionWidth + shortLeadNameWidth + suffixWidth) < this.titleWidth) {
							int width =  (titleWidth - descriptionWidth - suffixWidth - ellipsisWidth);
							
							int length = text.getPaint().breakText(leadName, true, width, null);						 
							leadName = leadName.substring(0, length) + "..";
						} else {
							// Description too long, truncated it, fit short lead name.
							int width =  (titleWidth - shortLeadNameWidth - suffixWidth - ellipsisWidth);
							leadName = shortLeadName;
							int length = text.getPaint().breakText(description, true, width, null);						 
							description = description.substring(0, length) + "..";
							
							
							
							
						}
					
					
				}
					
				SpannableString s = new SpannableString(description+ " ("+leadName+")");
				// Grays the text from the end of the description onward, covering " (lead)".
				s.setSpan(new ForegroundColorSpan(0xFF909090), description.length(), s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				text.setText(CheckListView.toImageSpans(s));				
			}

			

		}

		@Override
		public int getCount() {
			// Never reports more than lineCount rows; mCursor is the adapter's current cursor.
			return Math.min(mCursor.getCount(), lineCount);
		}
		
		
		

	}

	private void setupEmptyState() {

	}

	@Override
	protected void onBindContent() {

	}

}
