/*
 * Wraps each screen's layout in a navigation drawer and keeps track of which top-level screen is
 * showing, so that the drawer, the back button and finishing lead to the right place.
 * setContentView puts the screen inside the drawer layout, initDrawerWithId marks the screen as a
 * top-level drawer entry, and onResume rebuilds the drawer list from preferences and the history
 * table. A tap on a drawer entry closes the drawer and stores its id, and the actual navigation
 * runs from the toggle's onDrawerClosed callback through runPendingNavigation and launchIntent.
 * Dialog-themed screens set hasCustomTheme and skip all drawer handling, so initDrawer, onResume
 * and onBackPressed return early for them.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.calendar22.etbCalMain;
import com.belvemex.onthejob.dashboard.etbDash;
import com.belvemex.onthejob.dashboard.etbDashFeedback;
import com.belvemex.onthejob.prefs.etbFeaturesPrefs;
import com.belvemex.onthejob.prefs.etbPrefs;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.etbSyncSetup;
import com.belvemex.onthejob.sync.etbSyncStatus;
import com.belvemex.onthejob.view.RippleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for screens that may show the drawer; subclasses call setContentView and then
 * initDrawer or initDrawerWithId with their toolbar.
 */
public class BaseDrawerActivity extends BaseActivity {
	private final static Boolean DEBUG = false;
	
	private int thisActivityId = 0;		// drawer item id of this activity, 0 if it is no top-level drawer screen
	protected DrawerLayout drawerLayout;
	/**
	 * True only after initDrawerWithId ran; guards every use of drawerToggle and drawerLayout,
	 * which stay null otherwise.
	 */
	protected boolean isDrawerActive = false;
	/**
	 * True when thisActivityId is non-zero, which means the screen is a top-level drawer screen
	 * tracked by the application's activity stack.
	 */
	private boolean isTopActivity = false;
	/**
	 * Set when the screen uses a dialog theme; drawer setup, drawer refresh and drawer-aware back
	 * handling are all skipped then.
	 */
	protected boolean hasCustomTheme = false;
	/**
	 * Read from the start intent and cleared in onResume after the fade transition has been
	 * applied once.
	 */
	private boolean showContextActionList = false;
	private etbApplication app;
	/**
	 * True only when onCreate had no saved state, so the screen registers with trackActivityStart
	 * once and not again after recreation.
	 */
	private boolean firstCreate = false;
	
	protected LayoutInflater inflater;
	private ListView drawerListView;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Startup screen preference code parsed in initDrawerWithId; isStartupActivity and
	 * openStartupScreen map it to a drawer id.
	 */
	private int startupScreen;

	/* Read from the start intent; when set, the activity is not treated
	 * as a top-level drawer screen.
	 */
	private boolean noDrawerMenu;
	private DrawerAdapter drawerAdapter;
	private Resources resources;
	/**
	 * Registered with ActivityHistory while the screen is resumed; it posts the rebuild to a new
	 * Handler instead of rebuilding inline, so the list is rebuilt on a later pass of that
	 * thread's message loop.
	 */
	Runnable refreshDrawerRunnable = new Runnable() {
		@Override
		public void run() {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					rebuildDrawerItems();
				}
			});
		}
	};
	/**
	 * Adapter position of the history entry last opened; -1 means there is no position to restore
	 * on rebuild.
	 */
	private int selectedPosition = -1;
	private Context mContext;

	/**
	 * Set in finish before the startup screen is opened, so launchIntent can tell that the
	 * calendar screen is closing.
	 */
	boolean isFinishing = false;
	boolean pendingNavigation = false;	// set by click on a drawer item
	/**
	 * Drawer item id that runPendingNavigation switches on; only meaningful while
	 * pendingNavigation is true.
	 */
	int pendingNavigationId = 0;

	/**
	 * Handler for the add icon on the Job List entry; starts the items strip screen in insert
	 * mode.
	 */
	private View.OnClickListener newJobListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = AppUtils.getItemsStripIntent(mContext);
			intent.setAction(Intent.ACTION_INSERT);
			mContext.startActivity(intent);
		}
	};

	private View.OnClickListener reminderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			etbTaskList.openTaskScreen(mContext, "preferences_show_orphan_task_msg_from_menu", null, null);
		}
	};

	/**
	 * Handler for the add icon on the Time & Mileage entry; opens the time screen in insert mode.
	 */
	private View.OnClickListener timeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, etbTimeActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			mContext.startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		app = (etbApplication)getApplicationContext();
		// A null state means a fresh start, not a recreation, which initDrawerWithId uses to
		// register the screen only once.
		firstCreate = savedInstanceState == null;
		showContextActionList = getIntent().getBooleanExtra("etb_extra_context_action_list", false);
		
		if (savedInstanceState != null) {
			// The help overlay state is restored so setContentView can show the help buttons again
			// after recreation.
			pendingHistory = savedInstanceState.getBoolean("mHelpShowing");
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		// The dialog theme comes either from useDialogStyle or from the boolean at index 0 of the
		// theme attributes; the TypedArray is recycled at once.
		boolean hasDialogTheme = useDialogStyle;
		if (!hasDialogTheme) {
			TypedArray a = this.obtainStyledAttributes(com.belvemex.onthejob.StyleIds.Attrs.AppCompatTheme);
			hasDialogTheme = a.getBoolean(0, false);
			a.recycle();
		}
		if (hasDialogTheme) {
			// Dialog-themed screens get their layout as is, without the drawer frame, and
			// hasCustomTheme turns off every later drawer step.
			hasCustomTheme = true;
			super.setContentView(layoutResId);
		}
		else {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// inflate the base drawer layout
			super.setContentView(R.layout.etb_base_drawer_activity);
			// get the framelayout of the activity
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
			// The screen's own layout is inflated into content_frame of the base drawer layout, so
			// subclasses find their views as usual while the drawer stays around them.
			inflater.inflate(layoutResId, frameLayout);
			// initViews has to run here, because the drawer list, the adapter and the resources it
			// sets are needed by rebuildDrawerItems and by the DrawerItem icon constructor.
			initViews();
		}
		// Runs for both branches so the help buttons match pendingHistory whether or not the
		// drawer wraps the layout.
		AppUtils.showHelpButtons(this, findViewById(android.R.id.content), pendingHistory); 
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance picks up the flag from the new intent, so the next onResume applies
		// the fade transition.
		showContextActionList = intent.getBooleanExtra("etb_extra_context_action_list", false);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // With stateFlag set, or for dialog-themed activities, the drawer is never refreshed or
	    // registered for refresh.
	    if (stateFlag) {
	    	return;
	    }
	    if (hasCustomTheme) {
	    	return;
	    }
	    // Screens started by launchIntent from a top-level screen carry this flag; the fade
	    // replaces the default animation once.
	    if (showContextActionList) {
	    	overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);
	    	showContextActionList = false;
	    }
	    
	    // Added before the immediate rebuild so later cleanup runs by ActivityHistory also refresh
	    // the drawer while this screen is in front.
	    ActivityHistory.addCleanupTask(refreshDrawerRunnable);
	    rebuildDrawerItems();
	}
	
	@Override
	public void finish() {
	    if (DEBUG)
	    	Log.e("finish()", "Starts for " + getClass().getSimpleName());
	    // Read by launchIntent when openStartupScreen runs below.
	    isFinishing = true;
	    // A screen opened from a history entry only pops the stack entry that openHistoryItem
	    // pushed.
	    if (calledByHistory) {
	    	app.popActivityStack();
	    }
	    else {
			// Only top-level drawer screens take part in the stack logic; other screens simply
			// finish.
			if (!hasCustomTheme && isTopActivity) {
				if (DEBUG)
					Log.e("finish()", "mIsTopActivity and isFinishing");
				// A depth above 0 means a child window over another one, so stopping it is enough
				// and no startup screen is opened.
				if (app.getActivityDepth() > 0) {
					// End a child window.
					if (DEBUG)
						Log.e("finish()", "NOT Base window (window# > 0");
					app.trackActivityStop(this);
				}
				else if (isStartupActivity()) {
					if (DEBUG)
						Log.e("finish()", "isStartupActivity");
					// Base window
					Intent intent = new Intent(mContext, etbMain.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("etb_extra_start_finish_app", true);
					startActivity(intent);

					app.popActivityStack();
				}
				else {
					if (DEBUG)
						Log.e("finish()", "NOT isStartupActivity");
					// Leaving any other base-level screen goes to the configured startup screen
					// instead of leaving the app.
					app.trackActivityStop(this);
					// Open the startup screen
					openStartupScreen();
				}
			}
		}
	    super.finish();
	}

	
	@Override
	protected void onPause() {
		// Matches the registration in onResume so a paused screen is not rebuilt by history
		// cleanup.
		ActivityHistory.removeCleanupTask(refreshDrawerRunnable);
	    super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		if (hasCustomTheme) {
			super.onBackPressed();
		}
		else {
			// Back first closes an open drawer or the help overlay; only when neither was open
			// does the screen go back.
			if (!closeDrawerOrHelp()) {
				super.onBackPressed();
			}
		}
	}
		
	// Closes the drawer or the help overlay; returns true if one of them was closed
	protected boolean closeDrawerOrHelp() {
		// The drawer takes priority: with both the drawer and help showing, one back press closes
		// only the drawer.
		boolean handled = false;
	    if (isDrawerActive && drawerLayout.isDrawerVisible(Gravity.START)) {
	    	drawerLayout.closeDrawer(Gravity.START);
	    	handled = true;
	    }
	    else if (pendingHistory) {
	    	hideHelp();
	    	handled = true;
	    }
	    return handled;
	}


	/**
	 * True when this screen is the one configured as startup. Example: startupScreen 3 or 4 with
	 * thisActivityId 7 gives true; an unknown code such as 2 gives false.
	 */
	private boolean isStartupActivity() {
		boolean result = false;
		switch (startupScreen) {
		case 0:
			result = thisActivityId == 1;
			break;
		case 1:
			result = thisActivityId == 10;
			break;
		case 3:
		case 4:
			result = thisActivityId == 7;
			break;
		case 5:
			result = thisActivityId == 3;
			break;
		case 6:
			result = thisActivityId == 8;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}


	/**
	 * Opens the configured startup screen unless this screen already is it, and returns false in
	 * that case or for an unknown code. Example: startupScreen 5 on a screen with id 3 opens
	 * nothing and returns false.
	 */
	private boolean openStartupScreen() {
		boolean result = true;
		switch (startupScreen) {
		case 0:
			if (thisActivityId != 1)
				openJobList();
			else
				result = false;
			break;
		case 1:
			if (thisActivityId != 10)
				openClientList();
			else
				result = false;
			break;
		case 3:
		case 4:
			if (thisActivityId != 7)
				openCalendar();
			else
				result = false;
			break;
		case 5:
			if (thisActivityId != 3)
				openTaskList();
			else
				result = false;
			break;
		case 6:
			if (thisActivityId != 8)
				openDashboard();
			else
				result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}


	/**
	 * pendingHistory holds the help overlay state; the options menu is rebuilt so it can follow
	 * the new state.
	 */
	protected void showHelp() {
		pendingHistory = true;
		AppUtils.showHelpButtons(this, findViewById(android.R.id.content), pendingHistory); 
		invalidateOptionsMenu();
	}


	protected void hideHelp() {
		pendingHistory = false;
		AppUtils.showHelpButtons(this, findViewById(android.R.id.content), pendingHistory); 
		invalidateOptionsMenu();
	}


	/**
	 * Id 0 gives the drawer without making the screen a top-level drawer screen.
	 */
	protected void initDrawer(Toolbar toolbar) {
		initDrawerWithId(0, toolbar);
	}
	

	/* Makes the activity a menu drawer activity.
	 */
	protected void initDrawerWithId(int id, Toolbar toolbar) {
		// Preferences are read before the early return, but only used for the startup screen
		// below.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (DEBUG)
			Log.e("initDrawer", "thisActivityId: " + id + "   mNoDrawerMenu: " + noDrawerMenu);
		if (hasCustomTheme) {
			return;
		}

		// When the start intent asks for no drawer menu, the id is forced to 0, so the drawer
		// still works but the screen is not treated as top level.
		noDrawerMenu = getIntent().getBooleanExtra("etb_extra_start_no_drawer_menu", false);
		if (noDrawerMenu) {
			noDrawerMenu = false;
			id = 0;
		}
		isDrawerActive = true;
		thisActivityId = id;
		// Must be set before the trackActivityStart check and before any call to finish or
		// launchIntent, which both read it.
		isTopActivity = id != 0;
		
		drawerLayout = (DrawerLayout) this.findViewById(R.id.etbDrawerLayout);
		drawerLayout.findViewById(R.id.left_drawer).setVisibility(View.VISIBLE);
		
		// The preference is stored as a string; a value that is not a number makes parseInt throw
		// NumberFormatException.
		startupScreen = Integer.parseInt(prefs.getString("preferences_startup_screen", 
					getResources().getString(R.string.preferences_startup_screen_default)));

		// Only a fresh top-level screen registers; firstCreate is cleared so a second initDrawer
		// call does not register it twice.
		if (firstCreate && isTopActivity) {
			app.trackActivityStart(this);
			firstCreate = false;
		}

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Navigation waits until the drawer is fully closed, so the new screen does not
				// start while the drawer animation is still running.
				if (pendingNavigation)
					runPendingNavigation();
				// Posted so the list scrolls back to its first row after the current layout pass,
				// and the drawer opens at the top next time.
				drawerListView.post(new Runnable(){
					@Override
					public void run(){
						drawerListView.setSelection(0);
					}
				});
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggle);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (DEBUG)
			Log.e("onPostCreate", "mIsDrawerActive: " + isDrawerActive);
		// drawerToggle exists only when isDrawerActive, so the check avoids a null toggle on
		// screens without a drawer.
		if (isDrawerActive) {
			// Sync the toggle state after onRestoreInstanceState has occurred.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isDrawerActive) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isDrawerActive) {
			// The toggle handles the home button that opens and closes the drawer; other items go
			// to the superclass.
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called only for non-dialog layouts; sets the resources and inflater that DrawerItem and
	 * DrawerAdapter depend on.
	 */
	private void initViews() {
		resources = mContext.getResources();
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		drawerAdapter = new DrawerAdapter();
		drawerListView = ((ListView)findViewById(R.id.drawerListView));
		drawerListView.setAdapter(drawerAdapter);
	}

	/**
	 * Rebuilds the whole drawer list and keeps the last opened history entry at the same pixel
	 * offset if it was on screen. Returns at once when initViews never ran.
	 */
	private void rebuildDrawerItems() {
		if (drawerListView == null)
			return;

		boolean wasItemVisible = false;
		int currentViewTop = 0;
		int currentItemType = 0;
		long currentItemId = 0;
		// The type and id of the remembered entry are saved, because its position may change after
		// the rebuild.
		if (selectedPosition >= 0 && selectedPosition < drawerItems.size()) {
			DrawerItem item = drawerItems.get(selectedPosition);
			currentItemType = item.type;
			currentItemId = item.id;
			// The child index is relative to the first visible row. Example: selectedPosition 12
			// with first visible position 10 reads child 2; a null child means it is scrolled off
			// and nothing is restored.
			View currentView = drawerListView.getChildAt(selectedPosition - drawerListView.getFirstVisiblePosition());
			if (currentView != null) {
				wasItemVisible = true;
				currentViewTop = currentView.getTop();
			}
		}
		
		// Rebuild drawer list
		drawerItems.clear();
		
		// The optional top image is the first row, so it takes position 0 when shown.
		if (etbCustomDrawerPictures.isShowImageEnabled(mContext)) {
			Resources res = getResources();
			etbApplication application = (etbApplication) getApplication();
			Bitmap bm = etbApplication.getDrawerPictures();
			
			Drawable topImage = new BitmapDrawable(res, bm);
			drawerItems.add(new DrawerItem(DrawerItem.TYPE_IMAGE, 0, null,
					topImage, null));
		}
		
		// Each entry's id is the key that runPendingNavigation switches on and that thisActivityId
		// is compared with for highlighting.
		addDrawerItem(8, "Dashboard", R.drawable.dashboard, null);
		addDrawerItem(1, "Job List",  R.drawable.lorry, newJobListener);
		if (AppUtils.hasTasks(mContext)) {
			addDrawerItem(3, "Reminder List", R.drawable.task_blue, reminderListener);
		}
		addDrawerItem(6, "Time & Mileage",  R.drawable.clock, timeListener);
		addDrawerItem(7, "Calendar", R.drawable.calendar, null);
		if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			// Show Missed Calls only if enabled in the preferences
			if (SyncUtil.getPreferences(mContext).getBoolean("preferences_phone_show_missed_calls", false)) {
				addDrawerItem(9, "Missed Calls", R.drawable.phone_handset, null);
			}
		}
		addDrawerItem(10, "Clients",  R.drawable.group, null);
		// Show Items List only if Items are in use
		if (AppUtils.hasItems(mContext)) {
			addDrawerItem(2, "Job Item List", R.drawable.chart_organisation, null);
		}
		addDrawerItem(4, "Sync & Chat", R.drawable.ic_popup_sync_1_dark, null);
		
		// Settings & Tools subitems
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_SECTION, 0, null, null, null));
		// The Settings & Tools section header is added just before this line as a type-only row
		// with no title or icon.
		addDrawerItem(14, "Settings", R.drawable.cog, null);
		addDrawerItem(13, "Feedback", R.drawable.email, null);
		addDrawerItem(12, "Backup and Restore", R.drawable.disk, null);
		
		// Recent history subitems
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_HISTORY_SECTION, 0, null, null, null));
		
		// Only history rows with a screenshot are listed, newest first by _id, just after the
		// Recent history header added above.
		SQLiteDatabase db = JobQueries.getDatabase(mContext);
		String query = "SELECT _id FROM tbtHistory " +
						"WHERE tbhsScreenshot IS NOT NULL " +
						"ORDER BY _id DESC";
		Cursor cursor =  db.rawQuery(query, null);
		// An empty result adds one history row with id -1, which getView shows as the no-history
		// placeholder.
		if (cursor.getCount() == 0) {
			// Add "No history" entry if no history is available
			drawerItems.add(new DrawerItem(DrawerItem.TYPE_HISTORY, -1, null, null, null));
		}
		else {
			while (cursor.moveToNext()) {
				int i = 0;
				long itemId = cursor.getLong(i++);
				drawerItems.add(new DrawerItem(DrawerItem.TYPE_HISTORY, itemId, null, null, null));
			}
		}
		cursor.close();
		// The version row always closes the list, after the history entries.
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_APP_VERSION, 0, null, null, null));	
		drawerAdapter.notifyDataSetChanged();
		
		// The search matches by type and id, not by position. Example: a history entry with id 42
		// at position 12 that moves to 13 is restored at 13 with the same top offset.
		if (wasItemVisible) {
			for (int i = 0; i < drawerItems.size(); i++) {
				DrawerItem item = drawerItems.get(i);
				if (item.type == currentItemType && item.id == currentItemId) {
					drawerListView.setSelectionFromTop(i, currentViewTop);
					break;
				}
			}
		}
	}

	/**
	 * Owned by the activity and shared with DrawerAdapter; rebuildDrawerItems clears and fills it,
	 * then calls notifyDataSetChanged.
	 */
	private final List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

	/**
	 * One drawer row; type selects both the row layout and whether it is clickable, and id is the
	 * drawer item id or the history row _id.
	 */
	public class DrawerItem {
		public final static int TYPE_IMAGE = 0;
		public final static int TYPE_ITEM = 1;
		public final static int TYPE_SECTION = 2;
		public final static int TYPE_HISTORY_SECTION = 3;
		public final static int TYPE_HISTORY = 4;
		public final static int TYPE_APP_VERSION = 5;
		public final static int TYPE_SPACER = 6;
		public final static int TYPE_SECTION_DIVIDER = 7;

		public final int type;
		public final boolean enabled;
		public final CharSequence title;
		public final long id;
		public final String helpText;
		public final Drawable icon;
		public final View.OnClickListener clickListener;

		/**
		 * An icon resource of -1 gives a null icon. The icon comes from the outer resources field,
		 * so this constructor needs initViews to have run.
		 */
		public DrawerItem(final int type, long id, CharSequence title, int iconRes, View.OnClickListener clickListener) {
			this(type, id, title, iconRes != -1 ? 
						ResourcesCompat.getDrawable(resources, iconRes, null)
						: null,
						clickListener);
		}

		public DrawerItem(final int type, long id, CharSequence title, Drawable icon, View.OnClickListener clickListener) {
			this.type = type;
			this.id = id;
			this.title = title;
			this.enabled = true;
			this.icon = icon;
			this.clickListener = clickListener;
			this.helpText = null;
		}
	}

	public class DrawerAdapter extends BaseAdapter {
		/**
		 * Must equal the number of TYPE constants, 0 to 7, because getItemViewType returns the
		 * item type directly as the view type.
		 */
		private static final int ITEM_VIEW_TYPE_COUNT = 8;

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getCount() {
			return drawerItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getDrawerItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions and hasStableIds is false, because the list is rebuilt on
			// every resume.
			return position;
		}

		public DrawerItem getDrawerItem(int position) {
			return drawerItems.get(position);
		}
		
		@Override
		public int getItemViewType(int position) {
			return getDrawerItem(position).type;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only image, item and history rows can be clicked; section headers, spacers, dividers
			// and the version row cannot.
			int type = getDrawerItem(position).type;
			switch (type) {
			case DrawerItem.TYPE_IMAGE:
			case DrawerItem.TYPE_ITEM:
			case DrawerItem.TYPE_HISTORY:
				return true;
			}
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(final int position, View rawView, ViewGroup parent) {
			// Recycled views are reused only for rows of the same type, because getViewTypeCount
			// and getItemViewType keep the view types apart.
			View view = rawView;
			DrawerItem item = getDrawerItem(position);
			final long itemId = item.id;
			if (DEBUG) {
				Log.e("etbBaseDrawerActivity",
						"getView(): mHistory.className: "
								+ ActivityHistory.loadHistoryEntry((Activity)mContext, itemId, false).className
								+ "   itemId: " + itemId);	
			}

			switch (getItemViewType(position)) {
			case DrawerItem.TYPE_IMAGE:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_top_image, parent, false);
				}
				
				ImageView image = (ImageView)view.findViewById(R.id.drawerMenuImage);
				image.setImageDrawable(item.icon);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, etbCustomDrawerPictures.class);
						mContext.startActivity(intent);
					}
				});
				
				break;
				
			case DrawerItem.TYPE_ITEM:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_item, parent, false);
				}
				TextView tv = (TextView)view.findViewById(R.id.title);
				tv.setTag(item);
				tv.setText(item.title);
				tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
				// Highlight the entry of the current activity
				view.setBackgroundColor(thisActivityId == item.id ? 0xffe8e8e8 : 0xffffffff);
				View helpView = view.findViewById(R.id.helpIconContainer);
				helpView.setVisibility(View.GONE);
				// No DrawerItem constructor sets helpText, so the tag is always null here, and the
				// help icon stays hidden unless showHelpButtons shows it.
				helpView.setTag(item.helpText != null ? "help::" + item.helpText : null);
				AppUtils.showHelpButtons(mContext, helpView, pendingHistory); 
				
				// The listener captures itemId, the drawer id, not the position;
				// scheduleNavigation receives that id.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						scheduleNavigation((int)itemId);
					}
				});
				
				// Show the plus icon only for entries with an add action
				View addView = view.findViewById(R.id.itemAdd);
				// Only entries added with a click listener (Job List, Reminder List, Time &
				// Mileage) show the add icon; the listener is also reset to null on recycled rows.
				addView.setVisibility(item.clickListener == null ? View.GONE : View.VISIBLE);
				addView.setOnClickListener(item.clickListener);

				break;
				
			case DrawerItem.TYPE_HISTORY:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_history, parent, false);
				}
				// A negative id is the no-history placeholder from rebuildDrawerItems; it shows
				// the empty image in place of a screenshot.
				if (item.id < 0) {
					view.findViewById(R.id.historyImage).setVisibility(View.GONE);
					view.findViewById(R.id.historyImageNone).setVisibility(View.VISIBLE);
				}
				else {
					ImageView imageView = (ImageView)view.findViewById(R.id.historyImage);
					(view.findViewById(R.id.historyImage)).setVisibility(View.VISIBLE);
					view.findViewById(R.id.historyImageNone).setVisibility(View.GONE);
					SQLiteDatabase db = JobQueries.getDatabase(mContext);
					String[] args = new String[] {itemId + ""};
					// The screenshot is read from the database each time the row is bound, so an
					// entry removed since the rebuild shows no image and cannot be clicked.
					Cursor cursor = db.rawQuery(
							"SELECT tbhsScreenshot FROM tbtHistory WHERE _id=?", args);
					if (cursor.moveToFirst()) {
				        byte[] blob = cursor.getBlob(0);
				        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				        // The bitmap is scaled to the ImageView's layout width, keeping its aspect
				        // ratio. Example: a width of 120 with a 480×320 screenshot gives 0.25, so
				        // the shown bitmap is 120×80.
				        float scaleFactor = imageView.getLayoutParams().width / (float)bitmap.getWidth();
				        Matrix mx = new Matrix();
				        mx.postScale(scaleFactor, scaleFactor);
				        Bitmap resizedBitmap = Bitmap.createBitmap(
				                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mx, false);
				        // The full-size bitmap is released once the scaled copy exists, because
				        // only the copy is shown.
				        bitmap.recycle();
				        imageView.setImageBitmap(resizedBitmap);
				        final View rowView = view;
				        imageView.setOnClickListener(new View.OnClickListener() {
				        	@Override
				        	public void onClick(View v) {
				        		// When the row has a RippleView, the history screen opens only
				        		// after the ripple finishes; without one it opens at once.
				        		RippleView rippleView = ((RippleView)rowView.findViewById(R.id.rippleView));
				        		if (rippleView != null) {
				        			rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
					        			@Override
					        			public void onRippleComplete(RippleView rippleView) {
					        				openHistoryItem(position, itemId);
					        			}
					        		});
				        			rippleView.animateRipple(0, 0);
				        		}
				        		else {
				        			openHistoryItem(position, itemId);
				        		}
				        	}
				        });
					}
					else {
						imageView.setImageBitmap(null);
						imageView.setOnClickListener(null);
					}
			        cursor.close();
				}
				break;
				
			case DrawerItem.TYPE_SECTION:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_section_header, parent, false);
				}
				TextView tvS = (TextView)view.findViewById(R.id.title);
				tvS.setText("Settings & Tools");
				break;
				
			case DrawerItem.TYPE_HISTORY_SECTION:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_section_header, parent, false);
				}
				TextView tvH = (TextView)view.findViewById(R.id.title);
				tvH.setText("Recent history");
				break;
				
			case DrawerItem.TYPE_SECTION_DIVIDER:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_section_divider, parent, false);
				}
				break;
				
			case DrawerItem.TYPE_SPACER:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_spacer, parent, false);
				}
				break;
				
			case DrawerItem.TYPE_APP_VERSION:
				if (rawView == null) {
					view = inflater.inflate(R.layout.etb_drawer_menu_app_version, parent, false);
				}
				TextView textview = (TextView) view;
				String appVersion = "";
				// If the package info or the database version cannot be read, the exception is
				// ignored and the version row shows an empty string.
				try {
					appVersion = "4W Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
							+ "  db" + JobQueries.getDatabase(mContext).getVersion();
				} 
				catch (Exception e) {
				}
				
				textview.setText(appVersion);
				break;
			}
			return view;
		}
	}

	/**
	 * Adds a normal drawer entry whose icon is loaded from the given resource id.
	 */
	private void addDrawerItem(long itemId, CharSequence title, int iconId, final View.OnClickListener clickListener) {
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_ITEM, itemId, title, iconId, clickListener));
	}

	/**
	 * Receives the drawer item id. The drawer always closes, but navigation is scheduled only for
	 * an id that differs from this screen's, so tapping the current screen's entry just closes the
	 * drawer.
	 */
	private void scheduleNavigation(int position) {
		drawerLayout.closeDrawer(Gravity.LEFT);
		if (position != thisActivityId) {
			pendingNavigation = true;
			pendingNavigationId = position;
		}
	}
	
	/**
	 * The position is remembered so rebuildDrawerItems can restore the scroll offset when this
	 * screen comes back. An entry with no intent only shows a toast and changes nothing.
	 */
	private void openHistoryItem(int position, long itemId) {
		Intent intent = ActivityHistory.getHistoryIntent((Activity)mContext, itemId);
		if (intent != null) {
			// Pushing the stack here matches the pop in finish for a screen with calledByHistory,
			// and suppressHistory is set before the new screen starts.
			app.pushActivityStack();
			suppressHistory = true;
			selectedPosition = position;		// restore the scroll position of this entry on the next rebuild
			mContext.startActivity(intent);
		}
		else {
			Toast.makeText(mContext, "Cannot open this location", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the action for pendingNavigationId and returns false for an id with no case. The flag
	 * is cleared first so a second drawer close does not repeat the action.
	 */
	public boolean runPendingNavigation() {
		// run deferred action
		boolean handled = true;
		pendingNavigation = false;

		switch (pendingNavigationId) {
		case 1:
			openJobList();
			break;
		case 2:
			openJobItemList();
			break;
		case 3:
			openTaskList(); 
			break;
		case 7:
			openCalendar();
			break;
		case 8:
			openDashboard();
			break;
		case 10:
			openClientList();
			break;
		case 6:
			Intent intent = new Intent(mContext, etbTimeListActivity.class);
			launchIntent(intent);
			break;
		case 9:
			mContext.startActivity(new Intent(mContext, etbMissedCalls.class));
			break;
		// The first sync opens the setup screen; after the first upload has been marked done, it
		// opens the status screen.
		case 4: {
			boolean isSyncOnceDone = SyncUtil.getPreferences(mContext).getBoolean("sync_first_upload_done", false);
			Class nextStep = isSyncOnceDone ? etbSyncStatus.class : etbSyncSetup.class; 
			Intent syncIntent = new Intent(this, nextStep);
			launchIntent(syncIntent);
			break;
		}
		case 14:
			Intent prefsIntent = new Intent(this, etbPrefs.class);
			prefsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(prefsIntent);
			break;
		case 13:
			// Feedback and backup open a context menu; the chosen entry comes back through
			// menuActionListener into onMenuAction.
			etbDashFeedback.showFeedbackMenu(this, menuActionListener);
			break;
		case 12:
			showBackupMenu(this, menuActionListener);
			break;
		case 11:
			prefsIntent = new Intent(this, etbFeaturesPrefs.class);
			prefsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(prefsIntent);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}


	protected void openDashboard() {
		Intent intent = new Intent(mContext, etbDash.class);
		launchIntent(intent);
	}

	
	private void openJobList() {
		Intent intent = new Intent(mContext, etbJobListActivity.class);
		launchIntent(intent);
	}

	
	private void openJobItemList() {
		Intent intent = new Intent(mContext, etbJobItemListActivity.class);
		intent.putExtra("etb_extra_context_job_item", true);
		launchIntent(intent);
	}
	
	
	private void openClientList() {
		Intent intent = new Intent(mContext, etbClientList.class);
		launchIntent(intent);
	}
	
	
	private void openTaskList() {
		Intent intent = new Intent(mContext, etbTaskList.class);
		launchIntent(intent);
	}
	
	
	private void openCalendar() {
		Intent intent = new Intent(mContext, etbCalMain.class);
		intent.setAction(Intent.ACTION_CHOOSER);
		launchIntent(intent);
	}


	/**
	 * Starts a drawer target. A screen that is not top level pushes a stack entry and starts
	 * normally; a top-level screen passes its activity flags on, and the new screen fades in.
	 */
	private void launchIntent(Intent intent) {
		if (!isTopActivity) {
			app.pushActivityStack();
			mContext.startActivity(intent);
		}
		else {
			// Adds the application's stack flags to the intent before it is started or returned.
			app.applyActivityFlags(intent);
			// Always true in this branch, so every intent from a top-level screen carries the flag
			// that makes the next screen's onResume fade in.
			if (isTopActivity) {
				// Last screen was presented in a containerized mode:
				// launch new screen in same mode
	    		intent.putExtra("etb_extra_context_action_list", true);
			}
			// When the calendar screen is finishing and opens the startup screen, the intent is
			// returned to the caller as result data under etb_extra_intent, not started here.
			if (thisActivityId == 7 && isFinishing) {
				Intent data = new Intent();
				data.putExtra("etb_extra_intent", intent);
				setResult(RESULT_OK, data);
			}
			else {
				mContext.startActivity(intent);
				if (isTopActivity) {
					((Activity)mContext).overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);
				}
			}
		}
	}


	/**
	 * The menu ids 10001 and 10002 are the ones onMenuAction handles for backup and restore.
	 */
	public static void showBackupMenu(Context context, ContextMenu2.ActionListener actionListener) {
		ContextMenu2 contextMenu = new ContextMenu2(context, actionListener);
		contextMenu.setTitle("Backup and Restore");
		contextMenu.addItem(10001, 0, "Backup", R.drawable.disk_multiple);
		contextMenu.addItem(10002, 0, "Restore", R.drawable.disk);
		contextMenu.show();
	}

	/**
	 * Sends menu choices from the feedback and backup menus to onMenuAction, with this activity as
	 * the context.
	 */
	ContextMenu2.ActionListener menuActionListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int itemId, long param1, long param2, long param3, String param4) {
			onMenuAction(BaseDrawerActivity.this, itemId, param1,  param2, param3, param4);			
		} 
	};  

	/**
	 * Handles feedback ids 1 and 2, which differ only in the boolean passed to sendFeedback, and
	 * the backup and restore ids; other ids return false.
	 */
	public boolean onMenuAction(Context context, int id, long param1, long param2, long param3, String param4) {
		boolean handled = true;
		// Read from this screen's own start intent; when it is set, a handled action also closes
		// this screen.
		boolean asPopup = getIntent().getBooleanExtra("etb_extra_dash_as_popup", false);
		Intent i;
		switch(id) {
		case 1:
			AppUtils.sendFeedback(context, false);
			break;

		case 2:
			AppUtils.sendFeedback(context, true);
			break;

		case 10001:
			i = new Intent(this, etbBackup.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			break;

		case 10002:
			i = new Intent(this, etbRestore.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			break;
			
		default:
			handled = false;
			break;
		}
		if (handled && asPopup) {
			finish();
		}
		return handled;
	}

}
