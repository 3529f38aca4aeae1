/*
 * Builds a dashboard screen as a grid of tile views placed in the order given by the
 * colon-separated tileOrder string. The first build waits for onWindowFocusChanged, because the
 * column count and tile size come from the measured content width. Later builds come from onResume
 * through refreshTiles, or from the application's shutdown callback, which is posted onto the
 * handler. buildTiles recomputes the static calendar filter, creates Tile records in createTiles,
 * then places them into rows with layoutTiles. Tiles register themselves through loadAnimView so
 * fadeOut can dim them before another screen opens.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseDrawerActivity;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbJobListFragment;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.ratings.RatingsHelper;
import com.belvemex.onthejob.sync.SyncUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class etbDash extends BaseDrawerActivity {

	/**
	 * Refers to this same instance; it is passed wherever tiles or helpers need a Context or the
	 * dash.
	 */
	private etbDash activity;
	ScrollView scrollView;
	LinearLayout content;

	/**
	 * Stays true until onWindowFocusChanged first sees a measured content width. While it is true,
	 * refreshTiles and onPause skip all tile work, because columns and tileWidth are not yet
	 * known.
	 */
	private boolean firstLayoutPending = true;
	private int columns;
	private int tileWidth = 0;
	/**
	 * Tile height in dp. It keeps 122 until onWindowFocusChanged measures the screen and clamps
	 * the value to 122..170.
	 */
	public int tileHeight = 122;

	private int ratingsCount = 0;
	/**
	 * createTiles splits this on ':', and the resulting order becomes the layout order. Keys whose
	 * condition fails (for example MissedCalls on a device without telephony) are dropped rather
	 * than leaving a gap.
	 */
	private static String tileOrder = "Jobs:MissedCalls:Agenda:Tasks:Timesheet:SyncLog";
	/**
	 * An SQL condition rebuilt on every build by loadCalendarFilter and read through
	 * getCalendarFilter. Because it is static, it is shared by every instance.
	 */
	private static String calendarFilter;

	private List<Tile> tiles = new ArrayList<>();
	private List<View> animViews = new ArrayList<>();
	/**
	 * The jobs and agenda tile views are kept between builds so createTiles can reuse them instead
	 * of building new ones.
	 */
	private etbDashFrameLayout jobsTile = null;
	private etbDashFrameLayout agendaTile = null;

	/**
	 * Constructed with the activity, so it is bound to the looper of the thread that creates the
	 * activity; buildTiles is posted here from the shutdown callback.
	 */
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.etb_dash_tiles);

		new File("");

		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);

		initDrawerWithId(8, toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setTitle("4W Job Manager");

		AppUtils.addHelpButton(this, toolbar,
				"help::help_dash_header_title:help_dash_header_text");

		scrollView = (ScrollView) findViewById(R.id.etbDashScroll);
		content = (LinearLayout) findViewById(R.id.etbDashContent);

		if (savedInstanceState != null) {
			ratingsCount = savedInstanceState.getInt("mRatingsRecordCount");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Both cached tiles are dropped so the build below creates new ones. Only the agenda tile
		// is unloaded first, which releases its calendar view.
		if (agendaTile != null) {
			agendaTile.onUnload();
			agendaTile = null;
		}
		jobsTile = null;
		refreshTiles();
	}

	public void refreshTiles() {
		clearTileAnimations();
		// On the first resume the build is skipped and left to onWindowFocusChanged. The shutdown
		// callback and current-activity registration still happen every time, and onPause undoes
		// both.
		if (!firstLayoutPending) {
			buildTiles();
		}
		registerShutdownCallback();
		((etbApplication) getApplication()).setCurrentActivity(this);
	}

	@Override
	public void onPause() {
		if (!firstLayoutPending) {
			// For the agenda tile, onBindContent unregisters its calendar observer and time
			// receiver, so listeners registered while resumed are removed here.
			for (Tile tile : tiles) {
				tile.view.onBindContent();
			}
		}
		etbApplication.setShutdownCallback(null);
		((etbApplication) getApplication()).setCurrentActivity(null);
		super.onPause();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unloads every tile in the current list; for the agenda tile this releases its calendar
		// view.
		for (Tile tile : tiles) {
			tile.view.onUnload();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// pendingHistory from the base activity is stored as the help-showing flag.
		// onPrepareOptionsMenu reads the same field to choose which help item to show.
		outState.putBoolean("mHelpShowing", pendingHistory);
		outState.putInt("mRatingsRecordCount", ratingsCount);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View scrollView = findViewById(R.id.etbDashScroll);
		if (scrollView != null) {
			// Wait until the content has been given a width
			if (content.getWidth() > 0) {
				// Uses about a quarter of the scroll view height. For example, a 600dp scroll view
				// gives 600 / 4.1637 ≈ 144, which is inside the range; a 400dp scroll view gives
				// 96, which is raised to 122.
				tileHeight = (int) ((AppUtils.pxToDp(activity, scrollView.getHeight()) - 0) / 4.1637);
				tileHeight = Math.max(tileHeight, 122);
				tileHeight = Math.min(tileHeight, 170);

				// Half the content width, capped at 1.5 times the tile height. For example, with
				// 1080px of content and density 3, a 144dp height is 432px, and 432 × 1.5 = 648;
				// the half-width of 540 is kept, so columns = 1080 / 540 = 2.
				tileWidth = (content.getWidth() - AppUtils.dpToPx(activity, 0)) / 2;
				tileWidth = Math.min(tileWidth,
						(int) (AppUtils.dpToPx(activity, tileHeight) * 1.5f));

				columns = (content.getWidth() - AppUtils.dpToPx(activity, 0))
						/ (tileWidth + AppUtils.dpToPx(activity, 0));
				// Rounds down to an even count: 3 becomes 2. A result of 1 becomes 0, which the
				// check below raises back to 1.
				columns = columns - columns % 2; // Force an even number of
													// columns
				if (columns < 1) {
					columns = 1;
				}

				// Create tiles now, after we determine the number of columns
				if (firstLayoutPending) {
					// Only the first measured focus change builds tiles. Later focus changes
					// recompute sizes, and those sizes are used at the next build.
					buildTiles();
					firstLayoutPending = false;
				}
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The dialog is shown only when a positive count was stored and the user's record count
		// has grown since. For example, onStop saves 5 and the user returns with 7 records: the
		// dialog is shown and 7 becomes the new baseline.
		if (ratingsCount > 0 && RatingsHelper.isRatingPending(activity)) {
			int newRatingsCount = RatingsHelper.countUserRecords(activity);
			if (newRatingsCount > ratingsCount) {
				ratingsCount = newRatingsCount;
				RatingsHelper.showRatingsDialogDelayed(activity);
				FlurryLogger.logEvent("Ratings-DialogStarting");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (RatingsHelper.isRatingPending(activity)) {
			// Snapshots the record count so onStart can detect records added while the screen was
			// stopped.
			ratingsCount = RatingsHelper.countUserRecords(activity);
		}
	}

	private void registerShutdownCallback() {
		etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
			@Override
			public void onRelease() {
				// Posting makes buildTiles run on the handler's thread whatever thread calls
				// onRelease. Any exception is printed instead of propagating.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							buildTiles();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		});
	}

	private void buildTiles() {
		scrollView.setVerticalScrollBarEnabled(false);
		// The filter is rebuilt before tiles are created, so getCalendarFilter already reflects
		// the current stage filters when tiles are constructed.
		loadCalendarFilter(activity);
		createTiles();
		layoutTiles(content);
		AppUtils.showHelpButtons(activity, this.findViewById(android.R.id.content), pendingHistory);
	}

	private void createTiles() {
		SharedPreferences preferences = SyncUtil.getPreferences(activity);
		boolean showOldReports = preferences.getBoolean(
				"preferences_use_old_reports", false);
		PackageManager packageManager = activity.getPackageManager();
		Tile tile;
		// Each build replaces both lists. Tiles add themselves back to animViews through
		// loadAnimView while they are constructed or refreshed.
		tiles = new ArrayList<Tile>();
		animViews = new ArrayList<View>();
		List<String> tileList = Arrays.asList(tileOrder.split(":"));
		for (String key : tileList) {
			tile = new Tile();
			if (key.equals("Jobs")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -3067136;
				if (jobsTile == null) {
					tile.view = jobsTile = new etbDashJobs(activity, this);
				}
				else {
					// A view can have only one parent, and adding a still-attached view to a new
					// row would throw. layoutTiles removes only the rows from content, so the
					// cached tile must first be detached from its old row.
					ViewGroup parent = (ViewGroup) jobsTile.getParent();
				    if (parent != null)
				    {
				        parent.removeView(jobsTile);
				    }
					tile.view = jobsTile;
					tile.view.refresh();
				}
			}
			else if (key.equals("Add")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -3067136;
				tile.view = new etbDashAdd(activity, this);
			} 
			else if (key.equals("Agenda")) {
				tile.span = 2;
				tile.rows = 1;
				tile.color = -10774742;
				if (agendaTile == null) {
					tile.view = agendaTile = new etbDashAgenda(activity, this);
				}
				else {
					ViewGroup parent = (ViewGroup) agendaTile.getParent();
				    if (parent != null)
				    {
				        parent.removeView(agendaTile);
				    }
					tile.view = agendaTile;
					tile.view.refresh();
				}
			}
			else if (key.equals("Tasks")) {
				tile.span = 2;
				tile.rows = 1;
				tile.color = -13722924;
				tile.view = new etbDashTasks(activity, this);
			} 
			else if (key.equals("Me")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -10774742;
				tile.view = new etbDashMe(activity, this);
			} 
			else if (key.equals("MissedCalls")) {
				// The missed-calls tile is left out on devices without telephony, the sync log
				// tile when sync is inactive, the job items tile when none are pending, and the
				// timeline tile unless the old-reports preference is set.
				if (!packageManager
						.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
					continue;
				}
				tile.span = 1;
				tile.rows = 1;
				tile.color = -3067136;
				tile.view = new etbDashMissedCalls(activity, this);
			} 
			else if (key.equals("SyncLog")) {
				if (!preferences.getBoolean("preferences_sync_active", false)) {
					continue;
				}
				tile.span = 1;
				tile.rows = 1;
				tile.color = -1076736;
				tile.view = new etbDashSyncLog(activity, this);
			} 
			else if (key.equals("Timesheet")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -3067136;
				tile.view = new etbDashTimesheet(activity, this);
			} 
			else if (key.equals("JobItems")) {
				if (!etbDashJobItems.hasPendingItems(activity)) {
					continue;
				}
				tile.span = 1;
				tile.rows = 1;
				tile.color = -3067136;
				tile.view = new etbDashJobItems(activity, this);
			} 
			else if (key.equals("Timeline")) {
				if (!showOldReports) {
					continue;
				}
				tile.span = 1;
				tile.rows = 1;
				tile.color = -10774742;
				tile.view = new etbDashTimeline(activity, this);
			} else if (key.equals("Clients")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -3067136;
				tile.view = new etbDashClients(activity, this);
			} 
			else if (key.equals("Settings")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -13722924;
				tile.view = new etbDashSettings(activity, this);
			} 
			else if (key.equals("SyncSettings")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -1076736;
				tile.view = new etbDashSyncSettings(activity, this);
			}
			else if (key.equals("Feedback")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -13722924;
				tile.view = new etbDashFeedback(activity, this);
			}
			else if (key.equals("Menu")) {
				tile.span = 1;
				tile.rows = 1;
				tile.color = -1076736;
				tile.view = new etbDashMenu(activity, this);
			}
			// Every tile is set to white here, replacing the per-key colour before styleTile reads
			// tile.color.
			tile.color = Color.WHITE;

			// Styles the inner background view when the tile's layout has one, otherwise the tile
			// itself.
			View contentView = tile.view.findViewById(R.id.etbDashItemBackground);
			if (contentView != null) {
				styleTile(tile, contentView);
			}
			else {
				styleTile(tile, tile.view);
			}
			tiles.add(tile);
		}
	}
	
	private void styleTile(Tile tile, View contentView) {
		contentView.setBackgroundColor(tile.color);
		// The resource replaces the colour just set. mutate() gives this view its own drawable
		// state, so the stroke and colour changes do not spread to other views using the same
		// resource. The cast requires the resource to be a shape drawable.
		contentView.setBackgroundResource(R.drawable.strip_frame_nodata);
		GradientDrawable gd = (GradientDrawable) contentView.getBackground().mutate();
		gd.setStroke(AppUtils.dpToPx(activity, 2), Color.WHITE);
		gd.setColor(Color.WHITE);
	}

	private void layoutTiles(LinearLayout parentView) {
		parentView.removeAllViews();
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				AppUtils.dpToPx(activity, ViewGroup.LayoutParams.WRAP_CONTENT));
		int margin = AppUtils.dpToPx(activity, 0);
		rowParams.setMargins(margin, margin, margin, 0);
		LinearLayout row = null;
		int nextCell = 0;
		for (Tile tile : tiles) {
			// A tile that would overflow the current row moves nextCell to the next row start. For
			// example, with 2 columns and nextCell 1, a span-2 tile gives 1 + 2 > 2, so nextCell
			// becomes 2 and cell 1 stays empty.
			if (nextCell % columns + tile.span > columns) {
				nextCell = nextCell + columns - (nextCell % columns); // Skip to
																		// next
																		// row
			}
			// A new row starts whenever nextCell lands on a multiple of columns. With 2 columns
			// and the default order Jobs(1), MissedCalls(1), Agenda(2), Tasks(2), Timesheet(1),
			// SyncLog(1), the rows are Jobs+MissedCalls, Agenda, Tasks, Timesheet+SyncLog.
			if (nextCell % columns == 0) {
				row = newRow(rowParams);
				parentView.addView(row);
			}
			// A spanning tile covers span cells plus the gaps between them; for example, span 2
			// with a tileWidth of 540 gives 1080.
			int tileMultiWidth = (tile.span * tileWidth)
					+ ((tile.span - 1) * AppUtils.dpToPx(activity, 0));
			LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
					tileMultiWidth, AppUtils.dpToPx(activity, tileHeight));
			// Only tiles after the first one in a row get a left margin.
			tileParams.setMargins(
					nextCell % columns == 0
							? 0
							: AppUtils.dpToPx(activity, 0), 0, 0, 0);
			tile.view.setLayoutParams(tileParams);
			row.addView(tile.view);

			nextCell = nextCell + tile.span;
		}
	}

	private LinearLayout newRow(ViewGroup.LayoutParams params) {
		LinearLayout row = new LinearLayout(activity);
		row.setLayoutParams(params);
		return row;
	}

	/**
	 * Collects the names of non-hidden stage filter items into an IN list, doubling single quotes
	 * for SQL. A name O'Neil becomes 'O''Neil', and the result looks like tbjbStatusMajorName
	 * IN('~','Open','O''Neil'). The leading '~' entry keeps the list non-empty when every item is
	 * hidden.
	 */
	synchronized private void loadCalendarFilter(Context context) {
		SQLiteDatabase db = JobQueries.getDatabase(activity);
		List<String> jobStages = AppUtils.getStageFilters(context);
		List<com.belvemex.onthejob.etbJobListFragment.JobFilterItem> items = etbJobListFragment
				.buildFilterItems(
						db,
						etbPrefsJobSectionFields.readValueOptions(db, "JobDetails",
								0), jobStages,
						null);
		String nameList = "'~'";
		for (com.belvemex.onthejob.etbJobListFragment.JobFilterItem item : items) {
			if (!item.hidden && item.name != null) {
				String newItem = item.name.replace("'", "''");
				nameList += ",'" + newItem + "'";
			}
		}
		calendarFilter = "tbjbStatusMajorName IN(" + nameList + ")";
	}

	synchronized public static String getCalendarFilter() {
		return calendarFilter;
	}

	// Animation Stuff
	protected void fadeOut(final View view, final Runnable onEnd) {
		// Dims to 25% opacity over 250 ms. Callers pass the screen launch as onEnd, so the new
		// screen opens after the fade.
		final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.25f);
		animation.setDuration(250); // ms
		animation.setFillAfter(true); // Without this, view will revert back to
										// opaque
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				onEnd.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		findViewById(R.id.etbDashBackground).startAnimation(animation);
		for (final View anv : animViews) {
			// The tile that was tapped stays fully opaque while the background and the other tiles
			// dim.
			if (anv.equals(view)) continue; // Do not animate the calling view
			anv.startAnimation(animation);
		}
	}

	private void clearTileAnimations() {
		// Removes the held-after fade when the screen returns, using the animViews list from
		// before the rebuild.
		findViewById(R.id.etbDashBackground).clearAnimation();
		for (final View anv : animViews) {
			anv.clearAnimation();
		}
	}

	synchronized public void loadAnimView(View view) {
		animViews.add(view);
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.etb_dash, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem helpItem = menu.findItem(R.id.etbMenuHelp);
		// Exactly one of the two help items is visible, depending on whether help is showing.
		helpItem.setVisible(!pendingHistory);
		MenuItem hideHelpItem = menu.findItem(R.id.etbMenuHideHelp);
		hideHelpItem.setVisible(pendingHistory);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		if (super.onOptionsItemSelected(item)){
			return true;
		}
		// Handles the two help items. The method returns true even for items it does not match.
		switch (item.getItemId()) {
		case R.id.etbMenuHelp:
			showHelp();
			break;
		case R.id.etbMenuHideHelp:
			hideHelp();
			break;
		}
		return true;
	}

	/**
	 * One placed tile: span is its width in columns as used by layoutTiles, color feeds styleTile,
	 * and view is the tile's view.
	 */
	private class Tile {

		int span;
		int rows;
		public int color;
		etbDashFrameLayout view;

		public Tile() {
			this.span = 1;
			this.rows = 1;
			this.color = 0;
			this.view = null;
		}
	}

}
