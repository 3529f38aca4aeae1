/*
 * Shows time and mileage entries as a pager of date-ranged pages, with a toolbar, popup menus for
 * the view and for grouping, a filter dialog, and CSV export. The daily, weekly and monthly views
 * use 401 pages centred on position 200, which stands for currentJulianDay. ensurePage and
 * populatePage build each position's PageInfo (title plus Julian day range) only when it is first
 * needed, and instantiateItem hands that range to each TimeListViewFragment. Any change of view,
 * grouping or filter goes through refreshView, which rewrites the toolbar subtitle and builds a
 * new adapter that keeps the date of the page on screen. View, per-view grouping and
 * FilterSettings are read from default shared preferences in onCreateView and written back only
 * from the save dialog. Export reads the current page's SQL on the UI thread, writes two CSV files
 * in the background, then offers both to a share chooser.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belvemex.util.csv.CsvWriter;
import com.belvemex.calendar22.WeekSettings;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.util.ReflectDialogFragment;
import com.belvemex.onthejob.util.TimeDuration;

public class etbTimeListFragment extends Fragment {
	
	/**
	 * Each name's index must match its ViewMode ordinal. The save dialog writes
	 * viewNames.get(ordinal), and onCreateView reads it back with
	 * ViewMode.values()[indexOf(name)], so reordering either list changes which view a saved
	 * preference restores.
	 */
	protected static List<String> viewNames = Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "ALL", "RECENTS");
	/**
	 * Kept in the same order as GroupMode for the same reason: saving goes by ordinal, and
	 * restoring goes by index into values().
	 */
	protected static List<String> groupNames = Arrays.asList("NONE", "DAY", "CLIENT", "JOB", "JOB_ITEM", "ASSIGNEE", "VEHICLE");
	protected enum ViewMode { DAILY, WEEKLY, MONTHLY, ALL, RECENTS };
	protected enum GroupMode { NONE, DAY, CLIENT, JOB, JOB_ITEM, ASSIGNEE, VEHICLE };
	
	
	private etbTimeListActivity activity;
	/**
	 * Holds the current filter. It is restored from preferences, overridden by job ids from the
	 * intent, edited by the filter dialog, and saved as a string by the save dialog.
	 */
	protected FilterSettings filterSettings = new FilterSettings();
	private SQLiteDatabase database = null;
	/**
	 * Set from the launching intent. A positive value forces the All view with no grouping, and it
	 * also becomes the job filter.
	 */
	public Long jobId = 0L;
	public Long jobItemId = 0L;
	
	
	/**
	 * Holds the title and Julian day range for one pager position. The defaults, 0 to
	 * Integer.MAX_VALUE, remain for the All and Recents pages, because populatePage sets a range
	 * only for daily, weekly and monthly pages.
	 */
	public static class PageInfo {
		int position;
		String title = null;
		int julianDayFrom = 0;
		int julianDayTo = Integer.MAX_VALUE;
	}
	/**
	 * Keyed by pager position and filled by ensurePage on first use. It is cleared on every
	 * adapter rebuild, because the same position means a different date in each view.
	 */
	private SparseArray<PageInfo> pagesData = new SparseArray<PageInfo>();
	
	/**
	 * Julian day shown at the centre position 200. A value of 0 means unset, and rebuildAdapter
	 * replaces it with today.
	 */
	private int currentJulianDay = 0;
	/**
	 * Start day of the page last shown in daily view, saved by rememberPosition and used by
	 * rebuildAdapter when daily view is chosen again; lastWeeklyJulianDay does the same for weekly
	 * view.
	 */
	private int lastDailyJulianDay = 0;
	private int lastWeeklyJulianDay = 0;
	
	protected ViewMode viewMode;
	protected ViewMode previousViewMode;
	
	protected GroupMode groupBy;   // currently selected group
	/**
	 * Grouping remembered per view. setGroupBy writes the field for the current view, and
	 * loadGroupForView copies it into groupBy when the view changes. Recents has no field and
	 * always uses NONE.
	 */
	protected GroupMode dailyGroupBy;
	protected GroupMode weeklyGroupBy;
	protected GroupMode monthlyGroupBy;
	protected GroupMode allGroupBy;
	
	private int firstDayOfWeek;
	protected boolean expanded;
	
	private ViewGroup rootView;
	private View pagerFrame;
	protected Toolbar toolbar;
	private View saveReportButton;
	private View selectReportButton;
	private View reportGroupButton;
	private View reportFilterButton;
	protected View filterBar;
	
	protected TimeListPagerAdapter pagerAdapter;
	protected ViewPager pager;
	
	/**
	 * Holds the view or group popup. It survives onStop and onStart, so a menu that was showing
	 * reappears, and popupAnchor records which button opened it.
	 */
	private QuickActionPopup popupMenu;
	private View popupAnchor;
	
	/**
	 * Only the save-view dialog is kept here, so that onDestroy can dismiss it if it is still
	 * showing.
	 */
	private AlertDialog dialog;
	
	/**
	 * Both export files live in the same directory, so startExport checks only this file's parent
	 * directory.
	 */
	private static final String timesheetFile = AppUtils.getAppDataDirectory() + "/temp/export/timesheet.csv";
	private static final String mileageFile = AppUtils.getAppDataDirectory() + "/temp/export/mileage.csv";
	
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismissPopupMenu();
			showSaveViewDialog();
			FlurryLogger.logEvent("TimeList SAVE_VIEW_CLICK");
		}
	};
	
	View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPopupMenu(0L, "", view);
		}
	};
	
	View.OnClickListener groupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPopupMenu(0L, "", view);
		}
	};
	
	View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismissPopupMenu();
			showFilterDialog();
		}
	};
	
	/**
	 * Passes every popup action to onPopupItemClick, which switches on the action id.
	 */
	public QuickActionPopup.ActionListener popupListener = new QuickActionPopup.ActionListener() {
		@Override
		public void onMenuAction(int actionId, long id, long id1, long id2, String tag) {
			onPopupItemClick(actionId, id, id1, id2, tag);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be an etbTimeListActivity; the toolbar setup and the save
		// and filter dialogs all use it.
		activity = (etbTimeListActivity)super.getActivity();
		database = JobQueries.getDatabase(activity);
		if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("etbTimeListFragment", "onCreateView()");
		rootView = (ViewGroup)inflater.inflate(R.layout.etb_time_list_fragment, container, false);
		
		Intent intent = activity.getIntent();
		// Both ids default to 0 when the extras are absent, and the checks below treat 0 as no
		// job.
		jobId = intent.getLongExtra("etb_extra_job_id", 0L);
		jobItemId = intent.getLongExtra("etb_extra_job_item_id", 0L);
		intent.getBundleExtra("com.belvemex.onthejob.savedInstanceState");

		PagerTabStrip tabs = PagerTabStrip.class.cast(rootView.findViewById(R.id.pager_tabs));
		tabs.setDrawFullUnderline(true);
		tabs.setBackgroundColor(getResources().getColor(R.color.etbViewPagerBarBackground));
		tabs.setNonPrimaryAlpha(0.5f);
		tabs.setTextSpacing(5);
		tabs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		
		pagerFrame = rootView.findViewById(R.id.pagerFrame);
		pager = (ViewPager)rootView.findViewById(R.id.pager);
		filterBar = rootView.findViewById(R.id.listFilter);

		saveReportButton = rootView.findViewById(R.id.etbSaveReport);
		selectReportButton = rootView.findViewById(R.id.etbSelectReport);
		reportGroupButton = rootView.findViewById(R.id.etbReportGroup);
		reportFilterButton = rootView.findViewById(R.id.etbReportFilter);

		((TextView)selectReportButton).setText("VIEW");
		((TextView)selectReportButton).setVisibility(View.VISIBLE);
		// Sorting is not offered in this list, so its button is hidden; the select button becomes
		// a text button labelled VIEW.
		rootView.findViewById(R.id.etbReportSort).setVisibility(View.GONE);

		saveReportButton.setOnClickListener(saveClickListener);
		selectReportButton.setOnClickListener(viewClickListener);
		reportGroupButton.setOnClickListener(groupClickListener);
		reportFilterButton.setOnClickListener(filterClickListener);

		toolbar = (Toolbar)rootView.findViewById(R.id.headerToolbar);
		// Installing the toolbar as the action bar lets the options menu inflated by this fragment
		// appear on it.
		activity.setSupportActionBar(toolbar);
		activity.setupToolbar(6, toolbar);

		View fabAdd = rootView.findViewById(R.id.fab_add);
		fabAdd.setVisibility(View.VISIBLE);
		fabAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openNewEntry();
			}
		});
		
		// Restore settings
		expanded = AppUtils.isTimeExpandedOnStart(activity);
		// The filter bar starts visible and is hidden only when the stored preference says so.
		if (!AppUtils.isTimeFilterShownOnStart(activity)) {
			filterBar.setVisibility(View.GONE);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int n;
		String viewValue;
		
		// indexOf(null) is -1, so a missing or unknown preference falls back to a default. The
		// defaults are NONE for daily and all-time views and JOB for weekly and monthly views.
		String group = prefs.getString("preferences_time_list_view_group_daily", null);
		if ((n = groupNames.indexOf(group)) < 0)
			n = 0;
		dailyGroupBy = GroupMode.values()[n];
		
		group = prefs.getString("preferences_time_list_view_group_weekly", null);
		if ((n = groupNames.indexOf(group)) < 0)
			n = GroupMode.JOB.ordinal();
		weeklyGroupBy = GroupMode.values()[n];
		
		group = prefs.getString("preferences_time_list_view_group_monthly", null);
		if ((n = groupNames.indexOf(group)) < 0)
			n = GroupMode.JOB.ordinal();
		monthlyGroupBy = GroupMode.values()[n];
		
		group = prefs.getString("preferences_time_list_view_group_all", null);
		if ((n = groupNames.indexOf(group)) < 0)
			n = 0;
		allGroupBy = GroupMode.values()[n];
		
		
		if (jobId > 0) {   // View = ALL, Group = NONE regardless of preferences
			// Only groupBy is forced here. The per-view group fields keep their preference values,
			// so switching view later still uses them.
			viewMode = ViewMode.ALL;
			groupBy = GroupMode.NONE;
		} else {
			viewValue = prefs.getString("preferences_time_list_view_view", null);
			if ((n = viewNames.indexOf(viewValue)) < 0)
				n = 0;
			viewMode = ViewMode.values()[n];
			
			loadGroupForView();
		}
		
		// A null saved filter leaves the FilterSettings defaults in place. Job ids from the intent
		// then override whatever was restored.
		String savedFilter = prefs.getString("preferences_time_list_view_filter", null);
		filterSettings.restore(savedFilter);
		
		if (jobId > 0)
			filterSettings.jobId = jobId;
		
		if (jobItemId > 0)
			filterSettings.jobItemId = jobItemId;
		
		// Read once here; populatePage uses it to find where each weekly page starts.
		firstDayOfWeek = WeekSettings.getFirstDayOfWeek();
		
		// Runs only after view, grouping and filter are all set, because both the toolbar subtitle
		// and the adapter read them.
		refreshView();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Shows again a popup that onStop hid but did not dismiss.
		if (popupMenu != null && popupMenu.mMenuDialog != null)
			popupMenu.mMenuDialog.show();
	}
	
	public void restartPages() {
		if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("etbTimeListFragment", "onRestartActivity()");
		// Only pages the adapter currently holds are notified; getFragment returns null for the
		// other positions of the 401.
		for (int j = 0, count = pagerAdapter.getCount(); j < count; j++) {
			TimeListViewFragment page = (TimeListViewFragment)pagerAdapter.getFragment(j);
			if (page != null) {
				page.onRestartActivity();
			}
		}
	}

	@Override
	public void onResume() {
		if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("etbTimeListFragment", "onResume()");
		super.onResume();
		
		// Each resume registers a fresh callback, which replaces the earlier one if the
		// application keeps a single callback.
		refreshPages();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (popupMenu != null && popupMenu.mMenuDialog != null && popupMenu.mMenuDialog.isShowing()) {
			popupMenu.mMenuDialog.hide();   // hidden, not dismissed, so onStart() can show it again
		}
	}
	
	@Override
	public void onDestroy() {
		if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("etbTimeListFragment", "onDestroy()");

		// Dismisses the save dialog before the fragment goes away, so the dialog is not left
		// attached to a finished activity.
		if (dialog != null) {
			if (dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (popupMenu != null && popupMenu.mMenuDialog != null)
			popupMenu.onConfigurationChanged(newConfig);
		
	}
	
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only while a filter dialog is open, because filterView is null
        // otherwise. requestCode and resultCode are not checked here; the filter view receives
        // them as they are.
        if (data != null) {
        	if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("etbTimeListFragment", "processActivityResult(). data.getData(): " + data.getData());
            if (filterView != null)
            	filterView.handleActivityResult(requestCode, resultCode, data);
        }
	}
	
	
	// Reloads all loaded pages on the UI thread once the application callback fires
	private void refreshPages() {
		
		// When onRelease fires, the reload is posted through handler, so it runs on the handler's
		// thread rather than the caller's. An exception from any page ends the loop for the
		// remaining pages and is only printed.
		com.belvemex.onthejob.etbApplication.ShutdownCallback callback = new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
			@Override
			public void onRelease() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							for (int i = 0; i < pagerAdapter.getCount(); i++) {
								TimeListViewFragment page = (TimeListViewFragment)pagerAdapter.getFragment(i);
								if (page != null)
									page.reloadData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		
	    etbApplication.setShutdownCallback(callback);
	}
	
	private void updateToolbar() {
		
		// Examples: JOB with a filter gives "By Job (Filtered)"; NONE with a filter gives
		// "Filtered"; NONE without a filter leaves the subtitle null.
		String subtitle = null;
		
		// subtitle stays null when there is no grouping, and only then; the concatenations below
		// run only for grouped modes, where it already holds "By ".
		if (groupBy != GroupMode.NONE)
			subtitle = "By ";
		if (groupBy == GroupMode.DAY)
			subtitle = subtitle + "Day";
		else if (groupBy == GroupMode.CLIENT)
			subtitle = subtitle + "Who";
		else if (groupBy == GroupMode.JOB)
			subtitle = subtitle + "Job";
		else if (groupBy == GroupMode.JOB_ITEM)
			subtitle = subtitle + "Job Item";
		else if (groupBy == GroupMode.ASSIGNEE)
			subtitle = subtitle + "Worker";
		else if (groupBy == GroupMode.VEHICLE)
			subtitle = subtitle + "Vehicle";
		
		// Recents never shows a filter note, because it also hides the group and filter buttons
		// below.
		if (viewMode != ViewMode.RECENTS && filterSettings.isFiltered()) {
			if (groupBy == GroupMode.NONE)
				subtitle = "Filtered";
			else
				subtitle = subtitle + " (Filtered)";
		}
		
		activity.getSupportActionBar().setTitle("Time and Mileage");
		toolbar.setSubtitle(subtitle);

		reportGroupButton.setVisibility(viewMode == ViewMode.RECENTS ? View.GONE : View.VISIBLE);
		reportFilterButton.setVisibility(viewMode == ViewMode.RECENTS ? View.GONE : View.VISIBLE);		
	}
	
	private void refreshView() {
		// The toolbar comes first, and the adapter is rebuilt after it; expansion is applied last,
		// to the pages of the new adapter.
		updateToolbar();
		rebuildAdapter();
		
		// Apply expanded setting
		if (groupBy != GroupMode.NONE)
			setExpanded(expanded);
	}
	
	protected void setExpanded(boolean expanded) {
		// Walks all positions but reaches only pages that exist. Storing the flag and invalidating
		// the menu swaps the Expand and Contract items.
		for (int i = 0, count = pagerAdapter.getCount(); i < count; i++) {
			TimeListViewFragment page = (TimeListViewFragment)pagerAdapter.getFragment(i);
			
			if (page != null)
				page.setExpanded(expanded);
		}
		
		this.expanded = expanded;
		invalidateMenu();
	}
	
	private void rebuildAdapter() {

		// Skipped on the first build, when there is no adapter, and when the new view is All or
		// Recents, which have a single page and need no date.
		if (viewMode != ViewMode.ALL && viewMode != ViewMode.RECENTS && pagerAdapter != null) {
			// Keep the date of the page currently shown
			PageInfo page = pagesData.get(pager.getCurrentItem());
			int rangeFrom = page.julianDayFrom;
			int rangeTo = page.julianDayTo;
			
			// Example: leaving a weekly page for days D to D+6 with lastDailyJulianDay at D+3
			// keeps D+3; any remembered day outside that week gives D. Coming from All, whose
			// range is 0 to MAX_VALUE, a remembered 0 passes through and is then replaced by
			// today.
			if (viewMode == ViewMode.DAILY)
				currentJulianDay = lastDailyJulianDay < rangeFrom || lastDailyJulianDay > rangeTo ? rangeFrom : lastDailyJulianDay;
			else if (viewMode == ViewMode.WEEKLY)
				currentJulianDay = lastWeeklyJulianDay < rangeFrom || lastWeeklyJulianDay > rangeTo ? rangeFrom : lastWeeklyJulianDay;
			else   // Monthly
				currentJulianDay = rangeFrom;
			
		}
		
		if (currentJulianDay == 0)
			currentJulianDay = AppUtils.getTodayJulianDay();
		
		// Setup of adapter and range
		pagesData.clear();
		// A new adapter is built each time, so every page fragment and title is recreated for the
		// new view, grouping or filter.
		pagerAdapter = new TimeListPagerAdapter(getChildFragmentManager());
		// With one page kept on each side, at most three page fragments exist, which is why
		// getFragment returns null for most positions.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pagerAdapter);
		// Position 200 of 401 is the anchor for currentJulianDay, and ensurePage subtracts 200 to
		// get each page's offset. In All and Recents the adapter has one page, so the pager
		// settles on position 0.
		int centerIndex = 400/2;   // max elements/2
		pager.setCurrentItem(centerIndex);
		
	}
	
	/**
	 * Fills the title, and for dated views the range, of the PageInfo that ensurePage has already
	 * stored at position. requestedDay may be any day inside the wanted period.
	 */
	private void populatePage(int position, int requestedDay) {
		Time time = new Time();
		time.set(System.currentTimeMillis());
		
		if (etbTimeListActivity.DEBUG_LOGGING)  Log.e("setOnePageData", "Now: time.isDst: " + time.isDst + "   zone: " + time.timezone + "   gmtoff: " + time.gmtoff + "   time: " + time.format3339(false) + "   DateUtils: " + DateUtils.formatDateTime(activity, time.toMillis(true), 0));
		// Today's Julian day uses the current GMT offset, so the Today and This Week labels follow
		// local time.
		int todayJulianDay = Time.getJulianDay(System.currentTimeMillis(), time.gmtoff);
		
		if (viewMode == ViewMode.DAILY) {
			if (requestedDay == todayJulianDay) {
				pagesData.get(position).title = "Today";
			} else if (requestedDay == todayJulianDay+1) {
				pagesData.get(position).title = "Tomorrow";
			} else if (requestedDay == todayJulianDay-1) {
				pagesData.get(position).title = "Yesterday";
			} else {
				AppUtils.setTimeFromJulianDay(time, requestedDay);
				if (etbTimeListActivity.DEBUG_LOGGING)  Log.e("setOnePageData", "Afer julian: time.isDst: " + time.isDst + "   zone: " + time.timezone + "   gmtoff: " + time.gmtoff + "   time: " + time.format3339(false) + "   DateUtils: " + DateUtils.formatDateTime(activity, time.toMillis(true), 0));
				
				pagesData.get(position).title = DateUtils.formatDateTime(activity, time.toMillis(false), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_ABBREV_ALL);
			}
			
			// Daily pages cover a single day.
			pagesData.get(position).julianDayFrom = requestedDay;   // both from and to days are that one day in daily view
			pagesData.get(position).julianDayTo = requestedDay;
			
		} else if (viewMode == ViewMode.WEEKLY) {
			AppUtils.setTimeFromJulianDay(time, requestedDay);
			// Assumes firstDayOfWeek uses the same 0 to 6 scale as weekDay. Example: Wednesday (3)
			// with a Monday start (1) gives 2; with a Saturday start (6) it gives -3, and adding 7
			// gives 4, so the week starts four days back.
			int dayDiff = time.weekDay - firstDayOfWeek;  // Sunday is 0...6
			dayDiff = dayDiff < 0 ? dayDiff+7 : dayDiff;  // days since the first day of the week
			
			pagesData.get(position).julianDayFrom = requestedDay - dayDiff;
			pagesData.get(position).julianDayTo = pagesData.get(position).julianDayFrom + 6;
			
			if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("setOnePageData", "todayJulianDay: " + todayJulianDay + "   requested julianDay: " + requestedDay+ "   mPagesData.get(position).julianDayFrom: " + pagesData.get(position).julianDayFrom + "   mPagesData.get(position).julianDayTo: " + pagesData.get(position).julianDayTo);
			
			// Today falling within the 7 days after this range makes this page last week; today
			// falling within the 7 days before it makes this page next week.
			if (todayJulianDay >= pagesData.get(position).julianDayFrom && todayJulianDay <= pagesData.get(position).julianDayTo)
				pagesData.get(position).title = "This Week";
			else if (todayJulianDay >= pagesData.get(position).julianDayTo+1 &&	todayJulianDay <= pagesData.get(position).julianDayTo+7)
				pagesData.get(position).title = "Last Week";
			else if (todayJulianDay >= pagesData.get(position).julianDayFrom-7 &&	todayJulianDay <= pagesData.get(position).julianDayFrom-1)
				pagesData.get(position).title = "Next Week";
			else {
				Time daily1 = new Time();
				AppUtils.setTimeFromJulianDay(daily1, pagesData.get(position).julianDayFrom);														
				Time daily2 = new Time();
				AppUtils.setTimeFromJulianDay(daily2, pagesData.get(position).julianDayTo);
				// Adding ten seconds moves the end past midnight of the last day, so
				// formatDateRange, which treats its end as exclusive, still shows that day.
				pagesData.get(position).title = DateUtils.formatDateRange(activity, daily1.toMillis(false), daily2.toMillis(false)+10000, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
			}
		
		} else if (viewMode == ViewMode.MONTHLY) {
			AppUtils.setTimeFromJulianDay(time, requestedDay);
			// The title shows only month and year.
			pagesData.get(position).title = DateUtils.formatDateTime(activity, time.toMillis(false), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_NO_MONTH_DAY);
			
			// Example: any day in February 2024 gives a start of 1 February. The month then
			// becomes March, and day 0 of March normalizes to 29 February, the end of the range.
			time.monthDay = 1;
			time.normalize(true);
			pagesData.get(position).julianDayFrom = Time.getJulianDay(time.toMillis(false), time.gmtoff);
			time.month += 1;
			time.normalize(true);
			time.monthDay = 0;	// day 0 of next month = last day of this month
			time.normalize(true);
			pagesData.get(position).julianDayTo = Time.getJulianDay(time.toMillis(false), time.gmtoff);

		} else if (viewMode == ViewMode.ALL) {
			pagesData.get(position).title = "All Time";
		} else if (viewMode == ViewMode.RECENTS) {
			pagesData.get(position).title = "Recently Changed";
		}
		
	}
	

	private void ensurePage(int position) {
		// A page is built once, so it keeps its range until rebuildAdapter clears pagesData.
		if (pagesData.get(position) != null)
			return;
		
		PageInfo pageInfo = new PageInfo();
		pageInfo.position = position;
		pagesData.put(position, pageInfo);
		
		// Despite the name, this is an offset from the centre page: position 200 gives 0, 199
		// gives -1 and 203 gives 3.
		int requestedDay = position - 200;
		int julianDay = 0;
		
		if (viewMode == ViewMode.DAILY) {
			// Example: position 203 shows currentJulianDay + 3.
			julianDay = currentJulianDay + requestedDay;											    					
		} else if (viewMode == ViewMode.WEEKLY) {
			// Gives a day inside the target week, which populatePage widens to the full week;
			// position 198 lands 14 days before currentJulianDay.
			julianDay = currentJulianDay + requestedDay*7;
		} else if (viewMode == ViewMode.MONTHLY) {													    					        
			Time daily1 = new Time();
			daily1.setJulianDay(currentJulianDay);
			
			daily1.monthDay = 15;					 // we are in the middle of this month...
			daily1.normalize(true);

			// Starting from the 15th avoids month overflow. Adding a month to 31 January would
			// normalize into March, while 15 January moves cleanly to 15 February.
			daily1.month += requestedDay;
			daily1.normalize(true);
			julianDay = Time.getJulianDay(daily1.toMillis(false), daily1.gmtoff);					            					
			if (etbTimeListActivity.DEBUG_LOGGING)  Log.e("etbTimeListFragment", "setOnePageData(): julianDay: time.isDst: " + daily1.isDst + "   zone: " + daily1.timezone + "   gmtoff: " + daily1.gmtoff + "   time: " + daily1.format3339(false) + "   DateUtils: " + DateUtils.formatDateTime(activity, daily1.toMillis(true), 0));

		} else if (viewMode == ViewMode.ALL) {
			// The single page keeps the anchor day but no date range.
			julianDay = currentJulianDay;
		} else if (viewMode == ViewMode.RECENTS) {
			julianDay = currentJulianDay;
		}
		
		populatePage(position, julianDay);
	}

	
	// Remember position in appropriate view
	private void rememberPosition() {
		// Must run while viewMode still names the view being left, because it reads that view's
		// page from pagesData. Monthly view keeps no remembered day.
		int itemVisible = pager.getCurrentItem();
		if (viewMode == ViewMode.DAILY)
			lastDailyJulianDay = pagesData.get(itemVisible).julianDayFrom;
		else if (viewMode == ViewMode.WEEKLY)
			lastWeeklyJulianDay = pagesData.get(itemVisible).julianDayFrom;
		
		previousViewMode = viewMode;
	}


	private void loadGroupForView() {
		// Called after viewMode changes and before refreshView, so the toolbar and adapter see the
		// new view's grouping.
		if (viewMode == ViewMode.DAILY)
			groupBy = dailyGroupBy;
		else if (viewMode == ViewMode.WEEKLY)
			groupBy = weeklyGroupBy;
		else if (viewMode == ViewMode.MONTHLY)
			groupBy = monthlyGroupBy;
		else if (viewMode == ViewMode.ALL)
			groupBy = allGroupBy;
		else if (viewMode == ViewMode.RECENTS)
			groupBy = GroupMode.NONE;
	}

	private void setGroupBy(GroupMode groupMode) {
		// In Recents the choice is applied to groupBy but stored in no per-view field.
		if (viewMode == ViewMode.DAILY)
			dailyGroupBy = groupMode;
		else if (viewMode == ViewMode.WEEKLY)
			weeklyGroupBy = groupMode;
		else if (viewMode == ViewMode.MONTHLY)
			monthlyGroupBy = groupMode;
		else if (viewMode == ViewMode.ALL)
			allGroupBy = groupMode;
		
		groupBy = groupMode;
	}
	
	
	// FILTER DIALOGS
	
	private void showFilterDialog() {
		ReflectDialogFragment dialogFragment = new ReflectDialogFragment();
		// The dialog is built by calling the method named here, so the method must keep that exact
		// name.
		dialogFragment.showDialog(getFragmentManager(), etbTimeListFragment.this, "createFilterDialog");   // dialog is created by name through createFilterDialog()
	}	
	
	@Keep
	public Dialog createFilterDialog() {
		
		// One listener serves both buttons; only the positive button applies the settings.
		DialogInterface.OnClickListener applyListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if (whichButton == DialogInterface.BUTTON_POSITIVE) {

					try {
						// The spinner position is stored directly, so the options list must follow
						// the OPTION_ constants.
						filterSettings.spinnerPosition = filterView.optionsSpinner.getSelectedItemPosition();
						
						String client = ((TextView)filterView.findViewById(R.id.client)).getText().toString();
						// Empty text becomes null, so isFiltered does not count a cleared field.
						filterSettings.client = TextUtils.isEmpty(client) ? null : client;
						
						String assignee = ((TextView)filterView.findViewById(R.id.assignee)).getText().toString();
						filterSettings.assignee = TextUtils.isEmpty(assignee) ? null : assignee;
						
						// -1 marks no job, and a 0 from the view maps to -1 as well.
						filterSettings.jobId =  filterView.jobId > 0 ? filterView.jobId : -1;
						filterSettings.jobItemId = filterView.jobItemId > 0 ? filterView.jobItemId : -1;
						
						// A julianDay of 0 means no date was picked, and it is stored as -1 like
						// the other unset values.
						filterSettings.fromDateFilter = filterView.startDateField.julianDay();
						if (filterSettings.fromDateFilter == 0)  filterSettings.fromDateFilter = -1;
						
						filterSettings.toDateFilter = filterView.endDateField.julianDay();
						if (filterSettings.toDateFilter == 0)  filterSettings.toDateFilter= -1;
						
						// Rebuilds the pages under the new filter and refreshes the "(Filtered)"
						// subtitle.
						refreshView();

					} catch (Exception e) {  e.printStackTrace();  }
				}
				// Cleared on both Apply and Cancel, so processActivityResult only forwards
				// results while a filter dialog is open.
				filterView = null;
			}
		};
			
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Set Filter");
		
		// A new view is made for each dialog and set up from the current filterSettings, so it
		// opens with the values now in force.
		filterView = new TimeListFilterView(activity);
		filterView.init(activity, filterSettings);
		builder.setView(filterView);
		
	    builder.setPositiveButton("Apply", applyListener);
	    builder.setNegativeButton("Cancel", applyListener);
	    return builder.create();
	}
	private TimeListFilterView filterView;
	
	private void showSaveViewDialog() {
		// On Yes, stores the view, all four per-view groupings and the filter string, then commits
		// synchronously. Recents grouping has no key because it is always NONE.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						ed.putString("preferences_time_list_view_view", viewNames.get(viewMode.ordinal()));
						
						ed.putString("preferences_time_list_view_group_daily", groupNames.get(dailyGroupBy.ordinal()));
						ed.putString("preferences_time_list_view_group_weekly", groupNames.get(weeklyGroupBy.ordinal()));
						ed.putString("preferences_time_list_view_group_monthly", groupNames.get(monthlyGroupBy.ordinal()));
						ed.putString("preferences_time_list_view_group_all", groupNames.get(allGroupBy.ordinal()));
						
						ed.putString("preferences_time_list_view_filter", filterSettings.toString());
						ed.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE: break;
				}
			}
			
		};
		
		// Kept so that onDestroy can dismiss it.
		dialog = AppUtils.showYesNoDialog(activity, "Save Current View", "Save current view as default?", okListener);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);

	}
    
	private void setShowFilterOnStart(boolean show) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		ed.putBoolean("preferences_show_time_filter_onstart", show);
		ed.commit();
	}
	
	private void setShowExpandedOnStart(boolean show) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		ed.putBoolean("preferences_show_time_expanded_onstart", show);
		ed.commit();
	}
	
	private void showFilterBar() {
		// The runnable passed along invalidates the options menu, which makes onPrepareOptionsMenu
		// swap the show and hide filter items.
		AppUtils.expandView(filterBar, menuRefresher());
	}
	
	private void hideFilterBar() {		
		AppUtils.collapseView(filterBar, menuRefresher());
	}

	private void invalidateMenu() {
		activity.invalidateOptionsMenu();
	}

	private Runnable menuRefresher() {
		// Captured in a final local so the runnable refers to the activity current when it was
		// made.
		final Activity currentActivity = activity;
		return new Runnable() {
			public void run() {
				currentActivity.invalidateOptionsMenu();
			}
		};
	}
    
    private void openNewEntry() {
    	Intent intent = new Intent(activity, etbTimeActivity.class);
    	intent.setAction(Intent.ACTION_INSERT);
    	
    	// A job item is passed only together with its job.
    	if (filterSettings.jobId > 0) {
    		intent.putExtra("etb_extra_job_id", filterSettings.jobId);
    		if (filterSettings.jobItemId > 0)
    			intent.putExtra("etb_extra_job_item_id", filterSettings.jobItemId);
    	}
    	
    	int itemVisible = pager.getCurrentItem();
    	// In dated views the new entry is given the range of the page on screen; All and Recents
    	// pass no dates.
    	if (viewMode == ViewMode.DAILY || viewMode == ViewMode.WEEKLY || viewMode == ViewMode.MONTHLY) {
    		intent.putExtra("etb_extra_date_from", pagesData.get(itemVisible).julianDayFrom);
    		intent.putExtra("etb_extra_date_to", pagesData.get(itemVisible).julianDayTo);
    	}    	
    	activity.startActivity(intent);
    }

	private void showExportDialog() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
				    // The storage permission has already been granted by the time this dialog can
				    // appear; see the export menu item.
				    startExport();
					break;
				case DialogInterface.BUTTON_NEGATIVE:  break;
				}
			}			
		};
		
		AppUtils.showYesNoDialog(activity, "Time and Mileage Export", "Export data in current view?", okListener);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.etb_time_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared again after each invalidateOptionsMenu, so any open popup closes
		// whenever view, grouping, expansion or filter bar change.
		dismissPopupMenu();
		// Export is disabled in Recents.
		menu.findItem(R.id.etbMenuExport).setEnabled(viewMode != ViewMode.RECENTS);
		menu.findItem(R.id.etbMenuExpand).setVisible(groupBy != GroupMode.NONE && !expanded);
		menu.findItem(R.id.etbMenuContract).setVisible(groupBy != GroupMode.NONE && expanded);
		menu.findItem(R.id.etbMenuJobFilter).setVisible(filterBar.getVisibility() != View.VISIBLE);
		menu.findItem(R.id.etbMenuJobHideFilter).setVisible(filterBar.getVisibility() == View.VISIBLE);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance to handle the item.
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
		case R.id.etbMenuContract:
			expanded = false;
			setExpanded(expanded);
			// Expansion and filter-bar visibility are saved as start-up preferences right away,
			// unlike view and grouping, which only the save dialog stores.
			setShowExpandedOnStart(expanded);
			break;
		case R.id.etbMenuExpand:
			expanded = true;
			setExpanded(expanded);
			setShowExpandedOnStart(expanded);
			break;
		case R.id.etbMenuExport:
			// The export dialog appears only after the storage permission is granted.
			Permissions.checkTopic(activity, "perm_topic_external_storage", null, new PermissionCallback() {
				@Override
				public void onGranted() {
					showExportDialog();
				}
			});
			break;
		case R.id.etbMenuJobFilter:
			showFilterBar();
			setShowFilterOnStart(true);
			break;
		case R.id.etbMenuJobHideFilter:
			hideFilterBar();
			setShowFilterOnStart(false);
			break;
		default:
			break;
		}
		return true;
	}
	
	// Returns true if a popup menu was showing and got dismissed
	public boolean dismissPopupMenu() {
		selectReportButton.setBackgroundResource(0);
		if (popupMenu != null && popupMenu.mMenuDialog != null && popupMenu.mMenuDialog.isShowing()) {
			popupMenu.mMenuDialog.dismiss();
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the popup for whichever button was tapped: view choices for the select button,
	 * grouping choices for the group button. The current choice is shown checked.
	 */
	public void showPopupMenu(long id, String tag, View anchor) {
		if (dismissPopupMenu() && popupAnchor.equals(anchor))
			return;   // second click on the same button just closes the menu
		
		popupMenu = new QuickActionPopup(activity, anchor, popupListener, false);
		// The id argument is passed on as the popup's start time; the shown listeners always pass
		// 0.
		popupMenu.setStartTime(id);
		
		if (anchor.equals(selectReportButton)) {
			popupMenu.addItem(10001, 0, "Daily", R.drawable.calendar_view_day, viewMode == ViewMode.DAILY, true);
			popupMenu.addItem(10002, 0, "Weekly", R.drawable.calendar_view_week, viewMode == ViewMode.WEEKLY, true);
			popupMenu.addItem(10003, 0, "Monthly", R.drawable.calendar_view_month, viewMode == ViewMode.MONTHLY, true);
			popupMenu.addItem(10004, 0, "All Time", R.drawable.calendar, viewMode == ViewMode.ALL, true);
			popupMenu.addItem(10005, 0, "Recently Changed", R.drawable.script, viewMode == ViewMode.RECENTS, true);
		} else if (anchor.equals(reportGroupButton)) {
			popupMenu.addItem(10100, 0, "None", R.drawable.anchor, groupBy == GroupMode.NONE, true);
			popupMenu.addItem(10101, 0, "Day", R.drawable.calendar_view_day, groupBy == GroupMode.DAY, true);
			popupMenu.addItem(10102, 0, "Client", R.drawable.group, groupBy == GroupMode.CLIENT, true);
			popupMenu.addItem(10103, 0, "Job", R.drawable.lorry, groupBy == GroupMode.JOB, true);
			popupMenu.addItem(10104, 0, "Job Item", R.drawable.lorry_flatbed, groupBy == GroupMode.JOB_ITEM, true);
			popupMenu.addItem(10105, 0, "Worker", R.drawable.group, groupBy == GroupMode.ASSIGNEE, true);
			popupMenu.addItem(10106, 0, "Vehicle", R.drawable.car, groupBy == GroupMode.VEHICLE, true);
		}
		popupMenu.show();
		
		// Marks the button that opened the menu; dismissPopupMenu resets the select button's
		// background.
		anchor.setBackgroundColor(getResources().getColor(R.color.etbColorAccentLight));
		popupAnchor = anchor;
	}
	
	/**
	 * Ids 10001 to 10005 choose a view and 10100 to 10106 choose a grouping. Choosing the current
	 * one changes nothing but still returns true; unknown ids return false.
	 */
	public boolean onPopupItemClick(int actionId, long id, long id1, long id2, String tag) {
		switch (actionId) {
		case 10001:
			if (viewMode != ViewMode.DAILY) {
				// Runs before viewMode changes, so the old view's position is the one remembered.
				rememberPosition();
				viewMode = ViewMode.DAILY;
				// The new view's grouping must be loaded before refreshView, which reads groupBy.
				loadGroupForView();
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10002:
			if (viewMode != ViewMode.WEEKLY) {
				rememberPosition();
				viewMode = ViewMode.WEEKLY;
				loadGroupForView();
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10003:
			if (viewMode != ViewMode.MONTHLY) {
				rememberPosition();
				viewMode = ViewMode.MONTHLY;
				loadGroupForView();
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10004:
			if (viewMode != ViewMode.ALL) {
				rememberPosition();
				viewMode = ViewMode.ALL;
				loadGroupForView();
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10005:
			if (viewMode != ViewMode.RECENTS) {
				rememberPosition();
				viewMode = ViewMode.RECENTS;
				loadGroupForView();
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10100:
			if (groupBy != GroupMode.NONE) {
				// Stores the choice for the current view as well as making it active.
				setGroupBy(GroupMode.NONE);
				FlurryLogger.logEvent("TimeList GROUP_NONE");
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10101:
			if (groupBy != GroupMode.DAY) {
				setGroupBy(GroupMode.DAY);
				FlurryLogger.logEvent("TimeList GROUP_DAY");
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10102:
			if (groupBy != GroupMode.CLIENT) {
				setGroupBy(GroupMode.CLIENT);
				FlurryLogger.logEvent("TimeList GROUP_CLIENT");
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10103:
			if (groupBy != GroupMode.JOB) {
				setGroupBy(GroupMode.JOB);
				FlurryLogger.logEvent("TimeList GROUP_JOB");
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10104:
			if (groupBy != GroupMode.JOB_ITEM) {
				setGroupBy(GroupMode.JOB_ITEM);
				FlurryLogger.logEvent("TimeList GROUP_JOB_ITEM");
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10105:
			if (groupBy != GroupMode.ASSIGNEE) {
				setGroupBy(GroupMode.ASSIGNEE);
				FlurryLogger.logEvent("TimeList GROUP_ASSIGNEE");
				refreshView();
				invalidateMenu();
			}
			return true;
		case 10106:
			if (groupBy != GroupMode.VEHICLE) {
				setGroupBy(GroupMode.VEHICLE);
				FlurryLogger.logEvent("TimeList GROUP_VEHICLE");
				refreshView();
				invalidateMenu();
			}
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Exports the rows of the page on screen: onPreExecute captures that page's SQL on the UI
	 * thread, doInBackground writes timesheet.csv and mileage.csv, and onPostExecute shares them
	 * or reports failure.
	 */
	private class ExportTask extends AsyncTask<Object, Void, Boolean> {
	    ProgressDialog progressDialog = null;
	    String dailyQuery = null;
	    String mileageQuery = null;
	    
	    @Override
        protected Boolean doInBackground(Object... p1) {
	    	// Opens its own handle inside the background thread rather than using the fragment's
	    	// database field.
	    	SQLiteDatabase database = JobQueries.getDatabase(activity);
	    	String headers[] = {"Date", "Start", "Finish", "Duration", "Worker", "Client", "Job", "Job Item", "Note", "Cost Rate", "Charge Rate", "Cost Total", "Charge Total", "Profit"}; 
	    	List<String> values = new ArrayList<String>();
	    	
	    	CsvWriter writer = null;
	    	Cursor cursor = null;
	    	try {
	    		// FileWriter overwrites the previous export. An IOException here, or in any write,
	    		// returns false before the mileage file is attempted.
	    		writer = new CsvWriter(new FileWriter(timesheetFile));
		    	writer.writeRow(headers);

				// The ORDER BY is appended to the page's SQL, so that SQL must end where an ORDER
				// BY clause can follow.
				cursor = database.rawQuery(dailyQuery + " ORDER BY tbnmStartDate, assigneeName", null);
		    	while (cursor.moveToNext()) {
		    		values.clear();
		    		
			    	Time time = new Time();
			    	time.setJulianDay(cursor.getInt(cursor.getColumnIndex("tbnmStartDayJulian")));
		    		values.add(time.format("%d-%b-%Y"));

					// A flag of 1 leaves the start time blank; finish time follows the same rule.
					boolean startMinutes = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartAllDay")) == 1;
					if (!startMinutes) {
				    	time = new Time();
			    		time.set(cursor.getLong(cursor.getColumnIndex("tbnmStartDate")));
			    		values.add(time.format("%T"));
					} else 
						values.add("");
					
					boolean finishMinutes = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmFinishAllDay")) == 1;
					if (!finishMinutes) {
				    	time = new Time();
			    		time.set(cursor.getLong(cursor.getColumnIndex("tbnmFinishDate")));
			    		values.add(time.format("%T"));
					} else 
						values.add("");
					
					long duration = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDuration"));
					// A zero duration is written as 00:00 instead of being formatted.
					if (duration != 0)
			    		values.add(TimeDuration.formatDurationUnwrapped(duration));
					else 
						values.add("00:00");
			    	
			    	values.add(cursor.getString(cursor.getColumnIndexOrThrow("assigneeName")));
			    	values.add(cursor.getString(cursor.getColumnIndexOrThrow("clientName")));
			    	String text = cursor.getString(cursor.getColumnIndexOrThrow("tbjbDescription"));
			    	// Job and job item descriptions are cut to 60 characters; the note column is
			    	// written in full.
			    	if (text != null && text.length() > 60)
			    		text = text.substring(0, 60);
			    	values.add(text);
			    	
			    	text = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));
			    	if (text != null && text.length() > 60)
			    		text = text.substring(0, 60);
			    	values.add(text);
			    	values.add(cursor.getString(cursor.getColumnIndexOrThrow("tbnmDescription")));
			    	values.add(CurrencyFormat.formatMoney(cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDurationCostUnit"))));
			    	values.add(CurrencyFormat.formatMoney(cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDurationChargeUnit"))));
					long totalCost = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDurationCostTotal"));
			    	values.add(CurrencyFormat.formatMoney(totalCost));
					long totalCharge = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDurationChargeTotal"));
			    	values.add(CurrencyFormat.formatMoney(totalCharge));
			    	
			    	// Profit is charge minus cost, in the same units that formatMoney receives.
			    	values.add(CurrencyFormat.formatMoney(totalCharge - totalCost));
			    	
			    	writer.writeRow(values.toArray(new String[values.size()]));
		    	}
	    	} catch (IOException e) {  e.printStackTrace(); return false;  
	    	} finally {
	    		// Closes the first cursor before the variable is reused for the mileage query.
	    		if (cursor != null && !cursor.isClosed()) 
					cursor.close();
				
	    		if (writer != null)
	    			try {  writer.close();  } catch (IOException e) { }
	    	}
	    	
			// Same column layout as the timesheet, with Mileage in place of Duration and Vehicle
			// in place of Worker.
			headers = new String[]{"Date", "Start", "Finish", "Mileage", "Vehicle", "Client", "Job", "Job Item", "Note", "Cost Rate", "Charge Rate", "Cost Total", "Charge Total", "Profit"}; 
			try {
	    		writer = new CsvWriter(new FileWriter(mileageFile));
    	    	writer.writeRow(headers);
				
				cursor = database.rawQuery(mileageQuery + " ORDER BY tbnmStartDayJulian, tbnmStartCount", null);
		    	while (cursor.moveToNext()) {
					values.clear();
					
			    	Time time = new Time();
			    	time.setJulianDay(cursor.getInt(cursor.getColumnIndex("tbnmStartDayJulian")));
		    		values.add(time.format("%d-%b-%Y"));
		    		
	    			long start = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartCount"));
	    			// A zero odometer count is written as an empty cell; units are always written.
	    			values.add(start == 0 ? "" : "" + start);
	    			
	    			long finish = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmFinishCount"));
	    			values.add(finish == 0 ? "" : "" + finish);

	    			long units = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmUnits"));
	    			values.add("" + units);
	    			
					values.add(cursor.getString(cursor.getColumnIndexOrThrow("vehicleName")));
					values.add(cursor.getString(cursor.getColumnIndexOrThrow("clientName")));
					
					String text = cursor.getString(cursor.getColumnIndexOrThrow("tbjbDescription"));
					if (text != null && text.length() > 60)
						text = text.substring(0, 60);
					values.add(text);
					
					text = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));
					if (text != null && text.length() > 60)
						text = text.substring(0, 60);
					values.add(text);
					values.add(cursor.getString(cursor.getColumnIndexOrThrow("tbnmDescription")));
					values.add(CurrencyFormat.formatMoney(cursor.getLong(cursor.getColumnIndexOrThrow("tbnmCostUnit"))));
					values.add(CurrencyFormat.formatMoney(cursor.getLong(cursor.getColumnIndexOrThrow("tbnmChargeUnit"))));
					
				   	long totalCost = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmCostTotal"));
			    	values.add(CurrencyFormat.formatMoney(totalCost));
					long totalCharge = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmChargeTotal"));
			    	values.add(CurrencyFormat.formatMoney(totalCharge));

			    	values.add(CurrencyFormat.formatMoney(totalCharge - totalCost));
										
			    	writer.writeRow(values.toArray(new String[values.size()]));
				}
			} catch (IOException e) {  e.printStackTrace(); return false;  
	    	} finally {
	    		if (cursor != null && !cursor.isClosed()) 
					cursor.close();
				
				try { writer.close();  } catch (IOException e) { }
	    	}
	    	
			return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	showResult(result);        	
        }
        
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Export in progress..");
			progressDialog.show();
			
			TimeListViewFragment page = (TimeListViewFragment)pagerAdapter.getFragment(pager.getCurrentItem());
			dailyQuery = page.getTimesheetExportSql();
			mileageQuery = page.getMileageExportSql();
    	}
    	
    	protected void showResult(Boolean success) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
	    	
			// Both files are offered as file URIs in one multi-item send through a chooser.
			if (success) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("text/csv");

		    	ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		        uris.add(Uri.parse("file://" + timesheetFile));
		        uris.add(Uri.parse("file://" + mileageFile));
		        intent.putExtra(Intent.EXTRA_STREAM, uris);
				intent.putExtra(Intent.EXTRA_SUBJECT, "4W timesheet/mileage export");
				
				activity.startActivity(Intent.createChooser(intent, "Share with"));
			} else 
				AppUtils.showMessageDialog(activity, "Export", "Failed to export timesheet/mileage data.", null);    
    	}
	}

    private void startExport() {
    	// Makes sure the export directory exists before any background work starts; on failure
    	// nothing is exported.
    	if (!AppUtils.ensureParentDirectory(activity, timesheetFile, false)) {
        	AppUtils.showMessageDialog(activity, "Export", "Failed to open output directory on SD card.", null);
        	return;
    		
    	}

    	// Uses the shared thread pool, so the export does not queue behind other AsyncTasks on the
    	// serial executor.
    	new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Created along with the fragment, so posted work runs on the looper of that thread.
     */
    final Handler handler = new Handler();
	
	protected static class FilterSettings {
		
		/**
		 * Values of spinnerPosition: no filtering, only matching entries, or excluding them.
		 */
		public static int OPTION_DONT_FILTER = 0, OPTION_ONLY = 1, OPTION_EXCLUDE = 2;
		/**
		 * NULL_TOKEN stands in for a null text field and SEPARATOR divides fields in the saved
		 * string; text that contains either would not round-trip.
		 */
		private static String NULL_TOKEN = ":L~:1:~R:";
		private static String SEPARATOR = ":L~:2:~R:";
		
		int spinnerPosition = OPTION_DONT_FILTER;
		String client = null;
		String assignee = null;
		/**
		 * -1 means no filter for the job ids and the two dates.
		 */
		long jobId = -1;
		long jobItemId = -1;
		
		int fromDateFilter = -1;
		int toDateFilter = -1;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(1024);
			sb.append(client == null ? NULL_TOKEN : client);
			sb.append(SEPARATOR);
			sb.append(assignee == null ? NULL_TOKEN : assignee);
			sb.append(SEPARATOR);
			sb.append("" + jobId);
			sb.append(SEPARATOR);
			sb.append("" + jobItemId);
			sb.append(SEPARATOR);
			sb.append("" + fromDateFilter);
			sb.append(SEPARATOR);
			sb.append("" + toDateFilter);
			sb.append(SEPARATOR);
			sb.append("" + spinnerPosition);
			sb.append(SEPARATOR);
			
			return sb.toString();
		}
		
		public void restore(String savedSettings) {
			if (savedSettings != null) {
				// split drops the empty text after the final separator, leaving seven values.
				// Shorter strings leave the later fields unchanged, and a non-numeric number field
				// throws NumberFormatException, which is not caught here.
				String values[] = savedSettings.split(SEPARATOR);	
				client = NULL_TOKEN.equals(values[0]) ? null : values[0];
				if (values.length > 1)
					assignee = NULL_TOKEN.equals(values[1]) ? null : values[1];
				if (values.length > 2)
					jobId = Long.valueOf(values[2]);
				if (values.length > 3)
					jobItemId = Long.valueOf(values[3]);
				if (values.length > 4)
					fromDateFilter = Integer.valueOf(values[4]);
				if (values.length > 5)
					toDateFilter = Integer.valueOf(values[5]);
				if (values.length > 6)
					spinnerPosition = Integer.valueOf(values[6]);
			}
		}
		public boolean isFiltered() {
			// Any single set field counts, so a lone date, a job, or a non-zero spinner choice all
			// mark the view as filtered.
			return spinnerPosition > 0 || client != null || assignee != null || jobId > 0 || jobItemId > 0 || fromDateFilter > 0 || toDateFilter > 0;
		}
	}

	/**
	 * Keeps its own map of live page fragments so the outer fragment can reach loaded pages by
	 * position.
	 */
	public class TimeListPagerAdapter extends FragmentStatePagerAdapter {
	   
		// Fragments currently instantiated by the pager, by position
		SparseArray<Fragment> fragments = new SparseArray<Fragment>();
		
		public TimeListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One page for All and Recents; otherwise 401 pages, 200 on each side of the centre.
			return viewMode == ViewMode.ALL || viewMode == ViewMode.RECENTS ? 1 : 401;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title can be asked for before getItem has run, so the page data is built here
			// too.
			ensurePage(position);
			return ' ' + pagesData.get(position).title.toUpperCase() + ' ';
		}
		
		@Override
		public Fragment getItem(int position) {
			if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("PagerAdapter", "getItem() - position: " + position + "   Available memory: " + Runtime.getRuntime().freeMemory());
			ensurePage(position);
			// Always returns a new fragment; its date range is applied in instantiateItem.
			return new TimeListViewFragment();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (etbTimeListActivity.DEBUG_LOGGING)  Log.i("PagerAdapter", "instantiateItem() - position: " + position);
			// The superclass returns either an existing or a restored fragment, or one from
			// getItem. The date range is set in every case, so restored pages also get this
			// adapter's range.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			
			((TimeListViewFragment)fragment).setDateRange(pagesData.get(position));
			
			return fragment;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page from the map so getFragment returns null once the pager drops it.
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}
		
		public Fragment getFragment(int position) {
			// Returns null for positions that are not currently instantiated.
			return fragments.get(position);
		}

	}
}
