package com.belvemex.onthejob;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.etbTimeListFragment.FilterSettings;
import com.belvemex.onthejob.etbTimeListFragment.GroupMode;
import com.belvemex.onthejob.etbTimeListFragment.PageInfo;
import com.belvemex.onthejob.etbTimeListFragment.ViewMode;
import com.belvemex.onthejob.util.TimeDuration;

import java.util.Currency;
import java.util.Locale;

public class TimeListViewFragment extends Fragment
		{

	/**
	 * The symbol is taken once from the default locale when the class loads. A later locale change
	 * is not picked up.
	 */
	private static final String currencySymbol = Currency.getInstance(
			Locale.getDefault()).getSymbol();
	private static String unitSuffix;
	private SQLiteDatabase database;

	private FragmentActivity activity;
	private etbTimeListFragment reportFragment;

	private ListView listView;
	private ExpandableListView expandableListView;
	private Cursor cursor;
	private ViewGroup totalsContainer;
	private boolean expanded;
	private PageInfo dateRange = new PageInfo();
	private LayoutInflater inflater;

	private String timesheetExportSql;				//Keep track of the export queries for use from the menu
	private String mileageExportSql;
	private TimeGroupTreeAdapter expandableAdapter;
	private TimeListCursorAdapter listAdapter;
	private ViewGroup rootView;
	private String groupBaseSql;
	private String totalsSql;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{
			activity = getActivity();
			reportFragment = (etbTimeListFragment)getParentFragment();	//Reference to the parent fragment
			database = JobQueries.getDatabase(activity);
			this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// unitSuffix is static, so every instance of this fragment shares the value set by the
			// most recent onCreateView.
			unitSuffix = AppUtils.getMileageUnitShort(activity);

			//===========================

			rootView = (ViewGroup)inflater.inflate(R.layout.etb_time_list_view, container, false);
			listView = (ListView)rootView.findViewById(R.id.etbReportList);
			expandableListView = (ExpandableListView)rootView.findViewById(R.id.etbReportExpandableList);

			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);
			expandableListView.setOnChildClickListener(childClickListener);
			expandableListView.setOnItemLongClickListener(itemLongClickListener);

			listView.setDividerHeight(0);
			expandableListView.setDividerHeight(0);

			//This container is shared by both list views
			ViewGroup totalsView = (ViewGroup)inflater.inflate(R.layout.etb_time_list_totals, listView, false);
			totalsContainer = (ViewGroup)totalsView.findViewById(R.id.innerContainer);
			// Passing null listeners still marks the view clickable, which lets the row absorb
			// touches instead of acting like a list item.
			totalsView.setOnClickListener(null);							//Prevent the totals row from being interactive
			totalsView.setOnLongClickListener(null);
			// The same totals view is added as a header to both lists, and only the list matching
			// the grouping is visible at a time.
			listView.addHeaderView(totalsView);
			expandableListView.addHeaderView(totalsView);


			// Adapters are only built up front for pages beyond the offscreen limit, or when every
			// page fits inside it. Other pages are left for a later rebuild.
			if (dateRange.position > reportFragment.pager.getOffscreenPageLimit()				//Build the initial adapter objects if
					|| reportFragment.pagerAdapter.getCount() <= reportFragment.pager.getOffscreenPageLimit())		//......this data table is visible at startup


				rebuildAdapter();

			return rootView;
			}


	/** Called from the parent activity when the activity restarts. */
	public void onRestartActivity()
			{
			if (etbTimeListActivity.DEBUG_LOGGING) Log.i("etbTimeListView", "onRestartActivity()");

			reloadData();
			}


	@Override
	public void onResume()
			{
			if (etbTimeListActivity.DEBUG_LOGGING) Log.i("etbTimeListView", "onResume()");

			super.onResume();

			// The parent's expanded state may have changed while this page was not resumed.
			if (expanded != reportFragment.expanded)
				setExpanded(reportFragment.expanded);
			}


	@Override
	public void onDestroy()
			{
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			// Invalidating the adapter on HONEYCOMB and later detaches views that still reference
			// the old cursors.
			if (expandableAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				expandableAdapter.notifyDataSetInvalidated();			//Make sure parts of old views do not remain bound to the old adapter

			super.onDestroy();
			}



	protected void reloadData()
			{
			// An empty cursor may belong to an adapter that was never built, because onCreateView
			// can skip the build, so this rebuilds instead of swapping cursors.
			if (cursor.getCount() == 0)					//Rebuild from scratch when the current cursor is empty
				rebuildAdapter();
			else
				refreshAdapters();

			updateVisibility();
			}


	public void setDateRange(PageInfo dateInfo)
			{
			// Fields are copied one by one, so later changes to the caller's object do not affect
			// this page.
			this.dateRange.title = dateInfo.title;
			this.dateRange.julianDayFrom = dateInfo.julianDayFrom;
			this.dateRange.julianDayTo = dateInfo.julianDayTo;
			this.dateRange.position = dateInfo.position;
			}


	/***** Binding functions *****/

	private void bindTotalsRow(View view, Context context, Cursor cursor)
			{
			TextView text = (TextView)view.findViewById(R.id.text);						//"Totals" label
			String totalsPrefix = "";
			if (reportFragment.viewMode == ViewMode.DAILY)
				totalsPrefix = "Day ";
			else if (reportFragment.viewMode == ViewMode.WEEKLY)
				totalsPrefix = "Week ";
			else if (reportFragment.viewMode == ViewMode.MONTHLY)
				totalsPrefix = "Month ";
			text.setText(totalsPrefix + "Totals");

			text = (TextView)view.findViewById(R.id.duration);							// Duration
			long duration = cursor.getLong(cursor.getColumnIndexOrThrow("totalDuration"));
			// A zero duration leaves the text empty but the view visible. Zero miles and zero
			// amount hide both the value and its label instead.
			text.setText(duration == 0 ? null : TimeDuration.formatDurationUnwrapped(duration) + "h");

			text = (TextView)view.findViewById(R.id.miles);
			long miles = cursor.getLong(cursor.getColumnIndexOrThrow("totalUnits"));
			if (miles == 0)
				{
				text.setVisibility(View.GONE);
				view.findViewById(R.id.milesPrompt).setVisibility(View.GONE);			//Hide the label too
				}
			else
				{
				text.setVisibility(View.VISIBLE);
				view.findViewById(R.id.milesPrompt).setVisibility(View.VISIBLE);
				text.setText(miles + unitSuffix);												//Miles or km
				}

			text = (TextView)view.findViewById(R.id.amount);							// Amount
			long amount = cursor.getLong(cursor.getColumnIndexOrThrow("totalProfit"));
			if (amount == 0)
				{
				text.setVisibility(View.GONE);
				view.findViewById(R.id.amountPrompt).setVisibility(View.GONE);			//Hide the label too
				}
			else
				{
				text.setVisibility(View.VISIBLE);
				view.findViewById(R.id.amountPrompt).setVisibility(View.VISIBLE);
				text.setText(currencySymbol + CurrencyFormat.formatMoney(amount));
				}
			}




	private void bindRow(View view, Context context, Cursor cursor)
			{
			boolean isDayHeader = cursor.getInt(cursor.getColumnIndexOrThrow("type")) == 0;

			if (isDayHeader)
				bindDayHeader(view, context, cursor);
			else
				bindEntryRow(view, context, cursor);
			}


	/** Fill in the data for a day header.  Duration, miles and profit are aggregates over the day. */
	private void bindDayHeader(View view, Context context, Cursor cursor)
			{
			TextView text = (TextView)view.findViewById(R.id.text);										// Date
			int startDayJulian = cursor.getInt(cursor.getColumnIndex("tbnmStartDayJulian"));
			Time time = new Time();
			AppUtils.setTimeFromJulianDay(time, startDayJulian);
			text.setText(DateUtils.formatDateTime(activity, time.toMillis(false),
					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));

			text = (TextView)view.findViewById(R.id.duration);												// Duration
			long duration = cursor.getLong(cursor.getColumnIndexOrThrow("totalDuration"));
			long miles = cursor.getLong(cursor.getColumnIndexOrThrow("totalUnits"));					// Miles or km
			// Example: a duration with 0 units shows only hours. Both values show as hours, a
			// slash, then units, and both zero gives an empty string.
			String durationAndMiles = duration == 0 ? "" : TimeDuration.formatDurationUnwrapped(duration) + "h";
			if (duration != 0 && miles != 0)										// Add a separator if there are two values to display
				durationAndMiles += "/";
			if (miles != 0)
				durationAndMiles += miles + unitSuffix;
			text.setText(durationAndMiles);

			text = (TextView)view.findViewById(R.id.amount);												// Amount
			long amount = cursor.getLong(cursor.getColumnIndexOrThrow("totalProfit"));
			if (amount == 0)
				text.setVisibility(View.GONE);
			else
				{
				text.setVisibility(View.VISIBLE);
				text.setText(currencySymbol + CurrencyFormat.formatMoney(amount));
				}
			}


	/** Bind the contents of an individual time entry row.  Fields without data are hidden. */
	private void bindEntryRow(View view, Context context, Cursor cursor)
			{
			//The row _id is kept in the view tag for the click handlers
			view.setTag(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));


			TextView text = (TextView)view.findViewById(R.id.startTime);													// Start Time
			boolean isAllDay = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartAllDay")) == 1;
			long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
			// All-day entries and entries without time show no start time.
			boolean showTime = !isAllDay && duration != 0;

			if (!showTime)
				text.setVisibility(View.GONE);
			else
				{
				text.setVisibility(View.VISIBLE);
				text.setText(DateUtils.formatDateTime(context,
						cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartDate")),
						DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME));
				}


			text = (TextView)view.findViewById(R.id.duration);												// Duration
			long miles = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmUnits"));
			String durationAndMiles = duration == 0 ? "" : TimeDuration.formatDurationUnwrapped(duration) + "h";
			if (duration != 0 && miles != 0)										// Add a separator if there are two values to display
				durationAndMiles += "/";
			if (miles != 0)
				durationAndMiles += miles + unitSuffix;
			text.setText(durationAndMiles);


			text = (TextView)view.findViewById(R.id.amount);												// Amount
			long amount = cursor.getLong(cursor.getColumnIndexOrThrow("profit"));
			if (amount == 0)
				text.setVisibility(View.GONE);
			else
				{
				text.setVisibility(View.VISIBLE);
				text.setText(currencySymbol + CurrencyFormat.formatMoney(amount));
				}


			// Show sync owner's initials if necessary
			text = (TextView)view.findViewById(R.id.ownerInitials);
			// getColumnIndex is used instead of the throwing variant here, so this column is
			// expected in every detail query.
			long ownerId = cursor.getLong(cursor.getColumnIndex("_syncOwnerContactId"));
			if (ownerId != 0)				//Show only if record has an owner
				{
				text.setVisibility(View.VISIBLE);
				String where = "_id = " + ownerId;
				// This runs one extra query for every bound row that has an owner.
				text.setText(JobQueries.queryString(database, "tbtSyncContactSetup", "tbssContactInitials", where));
				}
			else
				text.setVisibility(View.GONE);


			text = (TextView)view.findViewById(R.id.contactName);											// Client
			text.setText(cursor.getString(cursor.getColumnIndexOrThrow("clientName")));


			//Changed date
			text = (TextView)view.findViewById(R.id.changedDate);
			if (reportFragment.viewMode == ViewMode.RECENTS)
				{
				text.setVisibility(View.VISIBLE);
				long changeDate = cursor.getLong(cursor.getColumnIndex("tbnmRecDateChanged"));
				text.setText(DateUtils.getRelativeTimeSpanString(changeDate));
				}
			else
				text.setVisibility(View.GONE);


			text = (TextView)view.findViewById(R.id.jobDescrption);											// Job Description
			text.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription")));


			//Assignee and time notes on the third line
			View container = view.findViewById(R.id.thirdLineContainer);
			String who = cursor.getString(cursor.getColumnIndexOrThrow("tbnmWho"));
			// The '<Me>' placeholder comes from the ifnull in buildQueries. It is treated as no
			// assignee, so the current user's own entries show no name.
			if ("<Me>".equals(who))
				who = null;
			String note = cursor.getString(cursor.getColumnIndexOrThrow("tbnmDescription"));

			if (TextUtils.isEmpty(who) && TextUtils.isEmpty(note))
				container.setVisibility(View.GONE);
			else
				{
				container.setVisibility(View.VISIBLE);

				text = (TextView)view.findViewById(R.id.assignees);
				text.setText(who);

				View divider = view.findViewById(R.id.thirdLineDivider);
				// The divider appears only when both the assignee and the note are present.
				divider.setVisibility(TextUtils.isEmpty(who) || TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);

				text = (TextView)view.findViewById(R.id.timeNote);
				text.setText(note);
				}
			}



	private boolean hasNumbers()			//Returns true if the tbtNumbers table has any records
			{
			boolean hasData = false;
			String sql = "SELECT _id FROM tbtNumbers LIMIT 1";
			Cursor cursor = database.rawQuery(sql, null);

			if (cursor.getCount() > 0)
				hasData = true;

			cursor.close();

			return hasData;
			}


	/** Shows and hides the list views and the empty list header text based on the current state.
	   If there are no records, then hide the lists and show the "no records" text message.
	   But if there are records, then show the list that fits the grouping. */
	private void updateVisibility()
			{
			// The empty message depends on whether any tbtNumbers rows exist at all, not on
			// whether the current page or filter matches anything.
			if (hasNumbers())
				{
				if (reportFragment.groupBy == GroupMode.NONE) 				//List view or expandable list for non-grouping vs. grouping views
					{
					listView.setVisibility(View.VISIBLE);
					expandableListView.setVisibility(View.GONE);
					}
				else
					{
					listView.setVisibility(View.GONE);
					expandableListView.setVisibility(View.VISIBLE);
					}

				rootView.findViewById(R.id.listEmptyHeader).setVisibility(View.GONE);
				}
			else
				{
				listView.setVisibility(View.GONE);
				expandableListView.setVisibility(View.GONE);

				rootView.findViewById(R.id.listEmptyHeader).setVisibility(View.VISIBLE);
				}
			}



	/** Rebuild the SQL queries and the totals, then swap the new cursor into the existing adapter. */
	public void refreshAdapters()
			{
			buildQueries();
			loadTotals();

			// Only the adapter that matches the current grouping is given the new cursor. If the
			// grouping changed, rebuildAdapter must be used instead, because the other adapter may
			// be null.
			if (reportFragment.groupBy == GroupMode.NONE) 			//List view or expandable list for non-grouping vs. grouping views
				listAdapter.changeCursor(cursor);
			else
				expandableAdapter.changeCursor(cursor);
			}



	/** Rebuild the SQL queries, cursors, and adapters from scratch and then update all the data-driven views.
	 * This should be called only when new views and adapters are needed. */
	public void rebuildAdapter()
			{
			// Both adapters are dropped so that only the one matching the grouping exists after
			// the rebuild.
			listAdapter = null;

			if (expandableAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				expandableAdapter.notifyDataSetInvalidated();			//Make sure parts of old views do not remain bound to the old adapter

			expandableAdapter = null;

			if (cursor != null && !cursor.isClosed())
				{
				// The old cursor is released from activity management before it is closed, so the
				// activity does not later try to requery or close it again.
				activity.stopManagingCursor(cursor);
				cursor.close();
				}

			//--------------------------------

			buildQueries();
			loadTotals();


			if (reportFragment.groupBy == GroupMode.NONE) 			//List view or expandable list for non-grouping vs. grouping views
				{
				listAdapter = new TimeListCursorAdapter(activity, cursor);
				listView.setAdapter(listAdapter);
				}
			else
				{
				expandableAdapter = new TimeGroupTreeAdapter(cursor, activity);
				expandableListView.setAdapter(expandableAdapter);
				}

			// This decides which list shows once the adapter holds its new cursor.
			updateVisibility();
			}


	/** @param expanded True to expand all rows in the active expandable list */
	public void setExpanded(boolean expanded)
			{
			if (etbTimeListActivity.DEBUG_LOGGING) Log.e("expandList", "mExpandableAdapter: " + expandableAdapter);

			if (expandableAdapter != null)
				{
				int groupCount = expandableAdapter.getGroupCount();
				for (int i = 0; i < groupCount; i++)
					{
					if (expanded)
						expandableListView.expandGroup(i);
					else
						expandableListView.collapseGroup(i);
					}
				}

			// The flag is stored even when no expandable adapter exists yet, so onResume can
			// compare it against the parent's state later.
			this.expanded = expanded;					//Keep track since it also is needed if this fragment is built after this call is made
			}


	/** Build the SQL for the list, the group children, the totals row and the exports, and query the list cursor. */
	protected void buildQueries()
			{
			//--- The assignee columns are needed outside recents mode when grouping by assignee or when an assignee filter is set
			boolean includeAssignee = reportFragment.viewMode != ViewMode.RECENTS && (reportFragment.groupBy == GroupMode.ASSIGNEE || reportFragment.filterSettings.assignee != null);
			boolean includeVehicle = reportFragment.groupBy == GroupMode.VEHICLE;
			String sql = "SELECT tbtNumbers.*, tbjbDescription, tbjiDescription, ifnull(clients.tbcnAndroidDisplayName, 'No Client') AS clientName";

			// The client is the first contact xreffed to the job, taken in descending
			// tbxrSlaveType order and then by id. A job with no such contact gets a null clientId,
			// and the LEFT JOIN below then gives 'No Client'.
			sql += ", (SELECT tbxrSlaveId "							//Query out the client contact of the job
						+ "FROM tbtXref "
						+ "WHERE "
						+ "tbxrMasterId = tbnmJobId "
						+ "AND tbxrMasterName = 'tbtJobs'"
						+ "         AND tbxrSlaveName = 'tbtContacts' "
						+ "ORDER BY tbxrSlaveType DESC, tbxrSlaveId "
						+ "LIMIT 1) AS clientId ";


			timesheetExportSql = sql;				//The export queries start from the same columns
			mileageExportSql = sql;

			//The actual assignee is down deep in the xreffed "Who" field at the tbtContacts
			timesheetExportSql += ", assignees._id AS assigneeId, ifnull(assignees.tbcnAndroidDisplayName, '<Me>') AS assigneeName ";
			if (includeAssignee)
				sql += ", assignees._id AS assigneeId, ifnull(assignees.tbcnAndroidDisplayName, '<Me>') AS assigneeName ";

			if (includeVehicle)
				{
				sql += ", vehicles._id AS vehicleId, ifnull(vehicles.tbtbTextValue, 'No Vehicle') AS vehicleName ";
				}

			// The mileage export always carries the vehicle columns, even when the list itself is
			// not grouped by vehicle.
			mileageExportSql += ", vehicles._id AS vehicleId, ifnull(vehicles.tbtbTextValue, 'No Vehicle') AS vehicleName ";


			//------- Build the Duration and Profit columns --------
			if (includeAssignee)			//With one row per assignee the duration is not multiplied by the assignee count
				sql += ", tbnmDuration AS duration, tbnmDurationChargeTotal-tbnmDurationCostTotal+tbnmChargeTotal-tbnmCostTotal AS profit ";
			else
				sql += ", tbnmWhoCount*tbnmDuration AS duration, tbnmWhoCount*(tbnmDurationChargeTotal-tbnmDurationCostTotal)+tbnmChargeTotal-tbnmCostTotal AS profit ";



			//------- Base Table ---------
			sql += "FROM tbtNumbers " +
					"  LEFT JOIN tbtJobs ON tbtJobs._id = tbtNumbers.tbnmJobId " +
					"  LEFT JOIN tbtJobItems ON tbtJobItems._id = tbtNumbers.tbnmJobItemId " +
					"  LEFT JOIN tbtContacts AS clients ON clients._id = clientId ";


			timesheetExportSql += "FROM tbtNumbers " +
					"  LEFT JOIN tbtJobs ON tbtJobs._id = tbtNumbers.tbnmJobId " +
					"  LEFT JOIN tbtJobItems ON tbtJobItems._id = tbtNumbers.tbnmJobItemId " +
					"  LEFT JOIN tbtContacts AS clients ON clients._id = clientId ";

			mileageExportSql += "FROM tbtNumbers " +
					"  LEFT JOIN tbtJobs ON tbtJobs._id = tbtNumbers.tbnmJobId " +
					"  LEFT JOIN tbtJobItems ON tbtJobItems._id = tbtNumbers.tbnmJobItemId " +
					"  LEFT JOIN tbtContacts AS clients ON clients._id = clientId ";

			//=== Assignees
			timesheetExportSql += "  LEFT JOIN tbtXref ON tbtXref.tbxrMasterId = tbtNumbers._id " +
					"            AND tbtXref.tbxrMasterName = 'tbtNumbers' AND tbtXref.tbxrSlaveName = 'tbtTables' AND tbtXref.tbxrMasterSubName = 'NumbersWho' " +
					"  LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId " +
					"  LEFT JOIN tbtContacts AS assignees ON assignees._id = tbtTables.tbtbIntValue ";

			if (includeAssignee)
				sql += "  LEFT JOIN tbtXref ON tbtXref.tbxrMasterId = tbtNumbers._id " +
						"            AND tbtXref.tbxrMasterName = 'tbtNumbers' AND tbtXref.tbxrSlaveName = 'tbtTables' AND tbtXref.tbxrMasterSubName = 'NumbersWho' " +
						"  LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId " +
						"  LEFT JOIN tbtContacts AS assignees ON assignees._id = tbtTables.tbtbIntValue ";

			// === Vehicles ===
			if (includeVehicle)
				sql += "  LEFT JOIN tbtXref vehicleXref ON vehicleXref.tbxrMasterId = tbtNumbers._id " +
						"            AND vehicleXref.tbxrMasterName = 'tbtNumbers' AND vehicleXref.tbxrSlaveName = 'tbtTables' AND vehicleXref.tbxrMasterSubName = 'NumbersVehicle' " +
						"  LEFT JOIN tbtTables AS vehicles ON vehicles._id = vehicleXref.tbxrSlaveId ";

			mileageExportSql += "  LEFT JOIN tbtXref vehicleXref ON vehicleXref.tbxrMasterId = tbtNumbers._id " +
					"            AND vehicleXref.tbxrMasterName = 'tbtNumbers' AND vehicleXref.tbxrSlaveName = 'tbtTables' AND vehicleXref.tbxrMasterSubName = 'NumbersVehicle' " +
					"  LEFT JOIN tbtTables AS vehicles ON vehicles._id = vehicleXref.tbxrSlaveId ";


			// ============================================ RECENTS MODE ==============================
			if (reportFragment.viewMode == ViewMode.RECENTS)
				{
				// Recents mode ignores the filters, the date range and the grouping. It shows the
				// 30 most recently changed entries, all as type 1 rows, and sets no totals SQL.
				String recentsWhere = sql + " WHERE tbnmType=0 ";
				String timeCursorSql = "SELECT 1 AS type, tbnmStartDayJulian AS startDayJulian, nm.* FROM (" + recentsWhere + ") AS nm " +
						"ORDER BY tbnmRecDateChanged DESC " +
						"LIMIT 30";

				cursor = database.rawQuery(timeCursorSql, null);

				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("mCursor", "Records: " + cursor.getCount());

				// An early return leaves totalsSql and groupBaseSql as they were, and loadTotals
				// skips the totals query in recents mode.
				return;
				}



			// ============================================ NON-RECENT MODES ==============================
			// === Selection: Contains filter, client, date, where selections ===
			String contains = "";
			if (reportFragment.filterSettings.client != null)
				{
				// Quotes are doubled so that the name can sit inside a SQL string literal.
				String legalContact = reportFragment.filterSettings.client.replace("'", "''");				// Replace occurrences of "'" with "''"
				contains = " AND (clientName = '" + legalContact + "')";
				}

			// The assignee filter is applied to the detail SQL and the timesheet export but never
			// to the mileage export, which has no assignee columns.
			String containsAssignee = "";												//Assignee filter is kept apart from the mileage export
			if (reportFragment.filterSettings.assignee != null)
				{
				String legalContact = reportFragment.filterSettings.assignee.replace("'", "''");				// Replace occurrences of "'" with "''"
				containsAssignee = " AND (assigneeName = '" + legalContact + "')";
				}

			if (reportFragment.filterSettings.jobId > 0)
				contains += " AND (tbnmJobId = " + reportFragment.filterSettings.jobId + ")";

			if (reportFragment.filterSettings.jobItemId > 0)
				contains += " AND (tbnmJobItemId = " + reportFragment.filterSettings.jobItemId + ")";


			
			// The page range is narrowed by the date filters, and a filter value of 0 or less
			// means no limit. Example: a page of days 100 to 130 with a filter starting at 110
			// queries days 110 to 130.
			long from = dateRange.julianDayFrom;
			if (reportFragment.filterSettings.fromDateFilter > 0)							//Set the start date to be no earlier than the limit set by the date filter
				from = Math.max(from, reportFragment.filterSettings.fromDateFilter);
			long to = dateRange.julianDayTo;
			if (reportFragment.filterSettings.toDateFilter > 0)							//Set the end date to be no later than the limit set by the date filter
				to = Math.min(to, reportFragment.filterSettings.toDateFilter);


			
			String where = contains + " " +
					"AND " + "(tbnmStartDayJulian BETWEEN " + from + " AND " + to + ") ";

			String baseDetailSql = sql + " WHERE (tbnmType=0)" + where + containsAssignee;		//Put assignee filter on the detail base sql
			timesheetExportSql += " WHERE (tbnmType=0)" + where + containsAssignee;
			mileageExportSql += " WHERE (tbnmType=0)" + where;

			if (etbTimeListActivity.DEBUG_TRACE) Log.e("baseDetailSql", baseDetailSql);

			if (etbTimeListActivity.DEBUG_TRACE) Log.e("mTimesheetExportSql", timesheetExportSql);
			if (etbTimeListActivity.DEBUG_TRACE) Log.e("mMileageExportSql", mileageExportSql);

			// OPTION_ONLY and assignee grouping keep only rows with time. OPTION_EXCLUDE and
			// vehicle grouping keep only rows with units. When both sets of conditions hold, the
			// time condition wins because it is tested first.
			String excludeZeroTime = (reportFragment.filterSettings.spinnerPosition == FilterSettings.OPTION_ONLY
					|| reportFragment.groupBy == GroupMode.ASSIGNEE)
					? " AND (tbnmDuration != 0)"
					: (reportFragment.filterSettings.spinnerPosition == FilterSettings.OPTION_EXCLUDE
						|| reportFragment.groupBy == GroupMode.VEHICLE)
						? " AND (tbnmUnits != 0)"
						: "";	//Normal case

			if (excludeZeroTime.length() > 0)
				baseDetailSql += excludeZeroTime;

			// The exports always drop rows without time (timesheet) or without units (mileage),
			// whatever the spinner setting.
			timesheetExportSql += " AND (tbnmDuration != 0) ";
			mileageExportSql += " AND (tbnmUnits != 0) ";


			String groupBy = null, groupByName = null, orderBy = null;
			if (reportFragment.groupBy == GroupMode.DAY)
				{
				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("###############", "mFragment.mCurrentReportGroup == DAY");

				// Day grouping uses the day number itself as the group _id.
				groupBy = "tbnmStartDayJulian";
				groupByName = groupBy + " AS _id, tbnmStartDayJulian";
				orderBy = groupBy;
				}
			else if (reportFragment.groupBy == GroupMode.CLIENT)
				{
				groupBy = "clientName";
				// MIN picks one id per name so the group row has an _id. Rows with the same name
				// but different ids are merged into one group.
				groupByName = "MIN(clientId) AS _id, clientName";
				orderBy = groupBy;
				}
			else if (reportFragment.groupBy == GroupMode.JOB)
				{
				groupBy = "tbnmJobId";
				groupByName = "tbnmJobId AS _id, tbnmJobId, tbjbDescription";
				orderBy = "tbjbDescription";
				}
			else if (reportFragment.groupBy == GroupMode.JOB_ITEM)
				{
				groupBy = "tbnmJobItemId";
				groupByName = "tbnmJobItemId AS _id, tbnmJobItemId, tbjiDescription";
				orderBy = "tbjiDescription";
				}
			else if (reportFragment.groupBy == GroupMode.ASSIGNEE)
				{
				groupByName = "MIN(assigneeId) AS _id, assigneeName";
				groupBy = "assigneeName";
				orderBy = "assigneeName";
				}
			else if (reportFragment.groupBy == GroupMode.VEHICLE)
				{
				groupBy = "vehicleName";
				groupByName = "MIN(vehicleId) AS _id, vehicleName";
				orderBy = "vehicleName";
				}


			// Day subtotal rows are left out in daily view mode and when grouping by day
			boolean omitDaySubtotals = reportFragment.viewMode == ViewMode.DAILY || reportFragment.groupBy == GroupMode.DAY;
			// This is left empty when day subtotals are omitted. Otherwise it adds one type 0 row
			// per day, or per group and day, summing the detail rows. UNION ALL keeps those
			// subtotal rows next to the type 1 detail rows below.
			String groupClause_1 = omitDaySubtotals ? "" : "SELECT 0 AS type, tbnmStartDayJulian AS startDayJulian, nm.*, " +
					"SUM(duration) AS totalDuration, SUM(tbnmUnits) AS totalUnits, SUM(profit) AS totalProfit " +
					"FROM (" + baseDetailSql + ") AS nm GROUP BY " + (groupBy == null ? "" : groupBy + ", ") + "tbnmStartDayJulian UNION ALL ";

			// Detail rows copy their own values into the total* column names so that both halves
			// of the union expose the same columns.
			String groupClause_2 =	"SELECT 1 AS type, tbnmStartDayJulian AS startDayJulian, nm.*, tbnmUnits AS totalUnits, duration AS totalDuration, profit AS totalProfit FROM (" + baseDetailSql + ") AS nm ";


			String timeCursorSql = groupClause_1 + groupClause_2;															// Add in the detail and total rows


			String groupedTimeCursor =
					"SELECT " + groupByName + ", " +																		// ------------------------------------------------
						"SUM(duration) AS totalDuration, " +
						"SUM(tbnmUnits) AS totalUnits, " +
						"SUM(profit) AS totalProfit " +
						"FROM (" + baseDetailSql + ") " +
					"GROUP BY " + groupBy + " " +
					"ORDER BY " + orderBy;

			// The constant xxx collapses everything into one row. With GROUP BY and no matching
			// rows the query returns no row at all, which loadTotals treats as having no totals.
			totalsSql = "SELECT 0 AS xxx, SUM(duration) AS totalDuration, SUM(tbnmUnits) AS totalUnits, SUM(profit) AS totalProfit " +		//Totals line on top of screen
					"FROM (" + baseDetailSql + ") " +
					"GROUP BY xxx ";


			// === Order By ===
			if (reportFragment.viewMode == ViewMode.ALL)
				{
				// Sorting on type after the day puts the type 0 subtotal row ahead of that day's
				// type 1 details. ALL mode lists the newest day first, and the other modes list
				// the oldest day first.
				timeCursorSql += "ORDER BY startDayJulian DESC, type, tbnmStartDate ";
				}
			else
				{
				timeCursorSql += "ORDER BY startDayJulian, type, tbnmStartDate";
				}


			// The ungrouped union SQL is kept even in grouped views, because getChildrenCursor
			// filters it to build each group's children.
			groupBaseSql = timeCursorSql;

			// In grouped views the main cursor holds one summary row per group rather than detail
			// rows.
			if (reportFragment.groupBy != GroupMode.NONE)				//Grouped views list one row per group
				timeCursorSql = groupedTimeCursor;

			if (etbTimeListActivity.DEBUG_TRACE) Log.e("mExpandableChildSql", groupBaseSql);

			cursor = database.rawQuery(timeCursorSql, null);

			if (etbTimeListActivity.DEBUG_TRACE) Log.e("mCursor", "finalSql: " + timeCursorSql);
			if (etbTimeListActivity.DEBUG_TRACE) Log.e("mCursor", "Records: " + cursor.getCount());
			}



	/** Query the totals, bind them into the totals row and show or hide that row. */
	private void loadTotals()
			{
			boolean hasTotals = false;

			if (reportFragment.viewMode != ViewMode.RECENTS)
				{
				Cursor cursorTotal = database.rawQuery(totalsSql, null);

				if (etbTimeListActivity.DEBUG_TRACE) Log.e("setListViewsTotals", "mTotalsSql: " + totalsSql);
				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("setListViewsTotals", "Records: " + cursorTotal.getCount());


				if (cursorTotal.moveToFirst())
					{
					hasTotals = true;
					bindTotalsRow(totalsContainer, activity, cursorTotal);
					}

				cursorTotal.close();
				}

			// The totals row is hidden in recents mode and when the query returns no row.
			totalsContainer.setVisibility(hasTotals ? View.VISIBLE : View.GONE);
			}

	/** The SQL code that was used to generate the active time sheet.  Export operations should operate on this sql statement.
	 * @return The SQL select statement */
	public String getTimesheetExportSql()
			{
			return timesheetExportSql;
			}


	/** The SQL code that was used to generate the active mileage sheet.
	 * @return The SQL select statement */
	public String getMileageExportSql()
			{
			return mileageExportSql;
			}


	/** Ask the user if they really want to delete this line item.  If yes then delete it and reload the data.
	 @param numbersId The numbers record id of the record to delete */
	private void confirmDelete(Long numbersId)
			{
			final Long id = numbersId;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    		{
			    		if (which == DialogInterface.BUTTON_POSITIVE)
							{
			    			JobQueries.deleteNumber(activity, id);
							// This reloads after the delete so that totals and rows reflect the
							// removed entry.
							reloadData();
							}
			    		}
				};

			AppUtils.showYesNoDialog(activity, "Delete This Entry", "Are you sure?", listener);
			}



	// =================================================================================
	// ============================  Internal Storage Classes ======================
	// =================================================================================

	private class TimeListCursorAdapter extends CursorAdapter
			{
			public TimeListCursorAdapter(Context context, Cursor cursor)
					{
					super(context, cursor, 0);			//Flags are always zero
					}


			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent)
					{
					boolean isDayHeader = cursor.getInt(cursor.getColumnIndexOrThrow("type")) == 0;
					int layoutId = isDayHeader ? R.layout.etb_time_list_day_header : R.layout.etb_time_list_item;

					return TimeListViewFragment.this.inflater.inflate(layoutId, parent, false);
					}

			/** Customize the display of the item for each cursor row */
			@Override
			public void bindView(View view, Context context, Cursor cursor)
					{
					bindRow(view, context, cursor);
					}


			@Override
			public boolean isEnabled(int position)
					{
					// Day header rows (type 0) are disabled, so only detail rows reach the click
					// listeners.
					return getItemViewType(position) == 1;			// Day header view type is the only disabled view
					}


			@Override
			public int getItemViewType(int position)
					{
					// This moves the shared adapter cursor. That works because newView and
					// bindView are always given a cursor that is positioned again for the row they
					// draw.
					Cursor criteria = getCursor();
					criteria.moveToPosition(position);

					boolean isDayHeader = criteria.getInt(criteria.getColumnIndexOrThrow("type")) == 0;

					return isDayHeader ? 0 : 1;
					}

			@Override
			public boolean areAllItemsEnabled()
					{
					return false;
					}

			@Override
			public int getViewTypeCount()
					{
					// Two view types match the two row layouts, so recycled views are never
					// rebound with the wrong layout.
					return 2;
					}
			}		// End of ListCursorAdapter class





	// ===========================================================================
	// ========== Inner class:  GroupTreeAdapter ==========
	// ===========================================================================

	public class TimeGroupTreeAdapter extends CursorTreeAdapter
		{

		Resources res;
		int groupPaddingLeft;


		public TimeGroupTreeAdapter(Cursor cursor, Context context)
				{
				super(cursor, context);

				res = context.getResources();
				}


		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
				{
				return TimeListViewFragment.this.inflater.inflate(R.layout.etb_time_list_group, parent, false);
				}


		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
				{
				TextView text = (TextView)view.findViewById(R.id.text);							// Group name
				groupPaddingLeft = text.getPaddingLeft();			//Save this in a member variable so that we can scoot the children over horizontally by this amount

				if (reportFragment.groupBy == GroupMode.DAY)
					{
					int startDayJulian = cursor.getInt(cursor.getColumnIndex("tbnmStartDayJulian"));
					Time time = new Time();
					AppUtils.setTimeFromJulianDay(time, startDayJulian);
					text.setText(DateUtils.formatDateTime(activity, time.toMillis(false),
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
					}
				else if (reportFragment.groupBy == GroupMode.CLIENT)
					text.setText(cursor.getString(cursor.getColumnIndex("clientName")));
				else if (reportFragment.groupBy == GroupMode.JOB)
					text.setText(cursor.getString(cursor.getColumnIndex("tbjbDescription")));
				else if (reportFragment.groupBy == GroupMode.JOB_ITEM)
					text.setText(cursor.getString(cursor.getColumnIndex("tbjiDescription")));
				else if (reportFragment.groupBy == GroupMode.ASSIGNEE)
					text.setText(cursor.getString(cursor.getColumnIndex("assigneeName")));
				else if (reportFragment.groupBy == GroupMode.VEHICLE)
					text.setText (cursor.getString(cursor.getColumnIndex("vehicleName")));


				// Group Totals
				text = (TextView)view.findViewById(R.id.duration);												// Duration
				long duration = cursor.getLong(cursor.getColumnIndexOrThrow("totalDuration"));
				long miles = cursor.getLong(cursor.getColumnIndexOrThrow("totalUnits"));					// Miles or km
				String durationAndMiles = duration == 0 ? "" : TimeDuration.formatDurationUnwrapped(duration) + "h";
				if (duration != 0 && miles != 0)										// Add a separator if there are two values to display
					durationAndMiles += "/";
				if (miles != 0)
					durationAndMiles += miles + unitSuffix;
				text.setText(durationAndMiles);


				text = (TextView)view.findViewById(R.id.amount);												// Amount
				long amount = cursor.getLong(cursor.getColumnIndexOrThrow("totalProfit"));
				if (amount == 0)
					text.setVisibility(View.GONE);
				else
					{
					text.setVisibility(View.VISIBLE);
					text.setText(currencySymbol + CurrencyFormat.formatMoney(amount));
					}
				}


		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
				{
				// Children are the rows of the ungrouped union SQL that match this group's key.
				// String keys are bound as parameters, while job ids are long values placed in the
				// SQL directly.
				String sql = "SELECT * FROM (" + groupBaseSql + ") WHERE ";
				String[] whereArgs = null;

				if (reportFragment.groupBy == GroupMode.DAY)
					{
					sql += "tbnmStartDayJulian";
					whereArgs = new String[] { groupCursor.getString(groupCursor.getColumnIndexOrThrow("tbnmStartDayJulian"))};
					}
				else if (reportFragment.groupBy == GroupMode.CLIENT)
					{
					sql += "clientName";
					whereArgs = new String[] { groupCursor.getString(groupCursor.getColumnIndexOrThrow("clientName"))};
					}
				else if (reportFragment.groupBy == GroupMode.JOB)
					{
					long jobId = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("tbnmJobId"));
					sql += "tbnmJobId=" + jobId;
					}
				else if (reportFragment.groupBy == GroupMode.JOB_ITEM)
					{
					long jobItemId = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("tbnmJobItemId"));
					sql += "tbnmJobItemId=" + jobItemId;
					}
				else if (reportFragment.groupBy == GroupMode.ASSIGNEE)
					{
					sql += "assigneeName";
					whereArgs = new String[] { groupCursor.getString(groupCursor.getColumnIndexOrThrow("assigneeName"))};
					}
				else if (reportFragment.groupBy == GroupMode.VEHICLE)
					{
					sql += "vehicleName";
					whereArgs = new String[] { groupCursor.getString(groupCursor.getColumnIndexOrThrow("vehicleName"))};
					}
				else
					return null;

				if (whereArgs != null)
					{
					// SQL "= NULL" never matches, so a null group key must be matched with IS NULL
					// and no argument.
					if (whereArgs[0] == null)
						{
						sql += " IS NULL";
						whereArgs = null;
						}
					else
						sql += "=?";		//......or use a safe replacement parameter in all cases
					}

				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("getChildrenCursor", "SQL: " + sql);
				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("getChildrenCursor", "Arg: " + (whereArgs == null ? "null" : whereArgs[0]));

				Cursor myCursor = database.rawQuery(sql, whereArgs);

				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("getChildrenCursor", "Record count: " + myCursor.getCount());


				// Managed cursors are only used on platform versions before 11.
				if (Build.VERSION.SDK_INT < 11)
					activity.startManagingCursor(myCursor);

				return myCursor;
				}


		//= New day header or detail row =====
		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
				{
				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("newChildView", "newChildView");

				boolean isDayHeader = cursor.getInt(cursor.getColumnIndexOrThrow("type")) == 0;
				int layoutId = isDayHeader ? R.layout.etb_time_list_day_header : R.layout.etb_time_list_item;

				return TimeListViewFragment.this.inflater.inflate(layoutId, parent, false);
				}


		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
				{
				if (etbTimeListActivity.DEBUG_LOGGING) Log.e("bindChildView", "bindChildView: " + cursor.getPosition());

				TimeListViewFragment.this.bindRow(view, context, cursor);
				// The child is shifted by the group label's padding, which is captured in
				// bindGroupView. That makes the group view's binding a precondition for correct
				// child indentation.
				view.setPadding(groupPaddingLeft - 6, 0, 0, 0);
				}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
				{
				// Only detail rows (type 1) respond to clicks. Type 0 day subtotal rows do not.
				return getChildType(groupPosition, childPosition) == 1;							// All row views are disabled except the Detail flavor (not type 0) for day headers
				}


		@Override
		public int getChildType(int groupPosition, int childPosition)
				{
				// getChild returns the children cursor, which is then positioned at the requested
				// child before its type is read.
				Cursor criteria = getChild(groupPosition, childPosition);		// Get the Cursor for the child type:
				criteria.moveToPosition(childPosition);

				boolean isDayHeader = criteria.getInt(criteria.getColumnIndexOrThrow("type")) == 0;

				return isDayHeader ? 0 : 1;						//Either the Day flavor (type 0) or the Detail flavor (not type 0)
				}

		@Override
		public boolean areAllItemsEnabled()
				{
				return false;
				}


		@Override
		public int getChildTypeCount()
				{
				return 2;
				}

		@Override
		public boolean hasStableIds()
				{
				return false;
				}
		} 			//End of GroupTreeAdapter class



// =================================================================================
// ================= Listener Methods ==============================================
// =================================================================================

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
			{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
					openEntry(view);
					}
			};


	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
			{
			@Override
			public boolean onChildClick(ExpandableListView listView, View childView, int groupPosition, int childPosition, long id)
					{
					openEntry(childView);
					// Returning false leaves the click unconsumed, so the list's own default
					// handling still runs.
					return false;
					}
			};



	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
			{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
					{
					// Only rows with no record id tag, such as day headers and the totals header,
					// return false here, so the menu is not shown for them.
					if (view.getTag() == null)						//Header and total lines do no support long click menus
						return false;

					showEntryMenu((Long)view.getTag());
					return true;
					}
			};



	/** Open the time entry activity to edit this entry */
	protected void openEntry(View view)
			{
			// The tag is null for views that are not detail rows. Only enabled detail rows are
			// expected to be clicked.
			Long id = (Long)view.getTag();
			Intent intent = new Intent(activity, etbTimeActivity.class);			// Edit an existing record mode
			intent.putExtra("etb_extra_number_id", id);

			activity.startActivity(intent);
			}




	private void showEntryMenu(long id)
			{
			reportFragment.dismissPopupMenu();

			ContextMenu2 menu = new ContextMenu2(activity, actionMenuListener);
			menu.setTitle("Action");

			// The record id is handed to the menu and comes back as fileId in onItemSelected,
			// which passes it on as timeId.
			menu.setFirstId(id);


			menu.addItem(11001, 0, "Delete Timesheet Entry", R.drawable.delete);

			menu.show();
			}


	ContextMenu2.ActionListener actionMenuListener = new ContextMenu2.ActionListener()
			{
			// Called when a menu item is selected from a context menu
			@Override
			public void onItemSelected(Context context, int itemId, long fileId, long uploadId, long xrefId, String menuPart)
				{
				onMenuAction(itemId, fileId, uploadId, xrefId, menuPart);
				}
			};



	/** Handle an action selected from a time entry's menu
	 * @param timeId The id of the time record whose menu is being called
	 * @return True if the action was handled */
	public boolean onMenuAction(int action, long timeId, long dummyId, long dummyId2, String menuPart)
		{
		boolean isHandled = false;

		// 11001 is the delete item added in showEntryMenu, and the two ids must stay in step.
		if (action == 11001)
			{
			isHandled = true;

			// Records the user may not edit get a toast instead of the delete prompt.
			if (!AppUtils.canEditRecord(activity, "tbtNumbers", timeId))
				AppUtils.showNoChangesToast(activity);
			else
				confirmDelete(timeId);
			}

		return isHandled;
		}



	//------------------------------------------------------------------------------
	//------------------------------------------------------------------------------
	} // last curly brace for outer class
