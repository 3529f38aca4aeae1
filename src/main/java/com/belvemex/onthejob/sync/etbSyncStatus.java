/*
 * Shows account sync status and chat in one activity. A collapsible panel fills the account,
 * subscription, status and last-sync rows from shared preferences. A bottom navigation bar
 * switches between the chat, log, invitation and connection fragments held in the pages list.
 * initViews rebuilds pages and nav items from unread and contact counts, showFragment hides every
 * page but one, and the item-selected listener maps the tapped visible menu item to the page at
 * the same index. An application-wide listener registered on resume reports when a sync starts and
 * ends, and StatusCheckTask fetches the subscription status from the billing service, writes it to
 * preferences and asks SyncUtil to retry up to three times when it fails.
 */
package com.belvemex.onthejob.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseDrawerActivity;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.billing.ProductList;
import com.belvemex.onthejob.billing.PurchaseList;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbTimePickJobActivity;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.chat.ChatDataStore;
import com.belvemex.onthejob.sync.chat.ChatGroupPickerDialog;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.chat.etbChatConversation;
import com.belvemex.onthejob.sync.shared.BillingRequestFactory;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class etbSyncStatus extends BaseDrawerActivity {
	
    private static String logTag = etbSyncStatus.class.getSimpleName();
    protected BottomNavigationView bottomNav;
    protected FrameLayout pageContainer;
	protected SwipeRefreshLayout refreshLayout;
    private Activity activity;
    private Toolbar toolbar;
    private View addFab;
    private FloatingActionsMenu chatFab;
    private View chatContactFab, statusContainer;
    private View chatGroupFab;
    private View chatJobFab;
    private View networkMsgView;
    /**
     * Colours captured in onCreate: the subscription row's default text colour, and the platform
     * dark red used for disabled, paused, missing or expired states.
     */
    private int defaultTextColor, errorColor;
    private TextView accountText, subscriptionText, statusText, stateText, lastSyncedText;
	/**
	 * Unread counts from the last initViews run; onPrepareOptionsMenu enables dismiss-all only
	 * when the active page has something unread.
	 */
	private int logUnread, chatUnread;

    private BottomNavigationMenuView bottomNavMenuView;
    private SQLiteDatabase db = null;
    /**
     * syncing mirrors whether a sync runs, read from etbApplication.isSyncActive on resume and
     * updated by the application listener. syncPending is true from a stop request until the
     * listener reports that the sync ended. wasSyncing is the syncing value when the options menu
     * was last prepared. statusChecking is true while a StatusCheckTask is between pre-execute and
     * its final result.
     */
    private boolean syncPending = false, wasSyncing, syncing, statusChecking; 
    /**
     * Makes the first onResume fetch the account status, while later resumes only rebuild the
     * pages; a successful fetch rebuilds them as well.
     */
    private boolean firstResume = true;
    private Handler handler;
    /**
     * Retries made by the current status check; fetchAccountStatus resets it to zero, and
     * onStatusFetched stops retrying once it reaches 3.
     */
    private int statusRetryCount;
    private SyncLogFragment logFragment;
    private ChatListFragment chatFragment;
    private SyncStatusFragment invitesFragment, connectionsFragment;
    private SubscriptionsFragment2 subsFragment;
    private SubscriptionsFragment devicesFragment;
    /**
     * Pages in bottom navigation order: index n matches the n-th visible menu item, and the
     * item-selected listener relies on this.
     */
    private ArrayList<Fragment> pages = new ArrayList<Fragment>();
    /**
     * Page last passed to showFragment; while it is null, isPageActive treats the first page as
     * the active one.
     */
    private Fragment currentFragment;

    /**
     * Written by AccountStatusReceiver when the server answers with anything other than
     * cqResultCodeKnown, and read by onStatusFetched to choose between a subscription prompt and a
     * message dialog.
     */
    private String resultCode, cqResultCode;
    private String resultText;
    /**
     * True unless the request failed: requestSubscriptionData sets it before sending, and
     * onFailure clears it.
     */
    private boolean statusFetched;
    /**
     * True from receiver registration until the first broadcast, so the broadcast delivered at
     * registration does not start network checks.
     */
    private boolean connectivityChanging;
    private long[] extraTimes = new long[6];
	private ConnectivityReceiver connectivityReceiver;
    /**
     * Set inside the delayed show and hide runnables, so it changes only after their 500 ms delay
     * has run.
     */
    private boolean networkMsgShown;

    @Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
        activity = this;

        setContentView(R.layout.etb_sync_status);
        handler = new Handler();
        toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("4W Sync");
        
        initDrawer(toolbar);
        addFab = findViewById(R.id.fab_add);
        addFab.setOnClickListener(addListener);
        
        chatFab = (FloatingActionsMenu) findViewById(R.id.fab_add_chat);
        chatContactFab = findViewById(R.id.fab_add_chat_contact);
        chatContactFab.setOnClickListener(chatContactListener);
        chatGroupFab = findViewById(R.id.fab_add_chat_group);
        chatGroupFab.setOnClickListener(chatGroupListener);
        chatJobFab = findViewById(R.id.fab_add_chat_job);
        chatJobFab.setOnClickListener(chatJobListener);
        
        networkMsgView = findViewById(R.id.etbNetworkMsg);
        View v;
        v = findViewById(R.id.etbSyncAccount);
        ((TextView) v.findViewById(R.id.label)).setText("Account:");
        accountText = (TextView) v.findViewById(R.id.text);
        v = findViewById(R.id.etbSubscriptionStatus);
        ((TextView) v.findViewById(R.id.label)).setText("Subscription:");
        subscriptionText = (TextView) v.findViewById(R.id.text);
        v = findViewById(R.id.etbSyncStatus);
        ((TextView) v.findViewById(R.id.label)).setText("Status:");
        statusText = (TextView) v.findViewById(R.id.text);
        v = findViewById(R.id.etbSyncStates);
        ((TextView) v.findViewById(R.id.label)).setText("State:");
        stateText = (TextView) v.findViewById(R.id.text);
        v.setVisibility(View.GONE);
        v = findViewById(R.id.etbLastSynced);
        ((TextView) v.findViewById(R.id.label)).setText("Last synced:");
        lastSyncedText = (TextView) v.findViewById(R.id.text);
        statusContainer = findViewById(R.id.etbStatusContainer);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        pageContainer = (FrameLayout) findViewById(R.id.pageContainer);
        bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // Called with null before any pages exist, so label mode, non-shifting items and the
        // selection listener are in place; the nav items themselves are synced later by initViews.
        applyNavItems(null);

        refreshLayout.setOnRefreshListener(refreshListener);

        statusContainer.setOnClickListener(overflowListener);

        // After recreation the fragment manager still holds the old fragments, and finding them by
        // saved tag lets initViews reuse them instead of adding duplicates.
        if (sis != null) {
        	FragmentManager fm = getSupportFragmentManager();
        	logFragment = (SyncLogFragment) fm.findFragmentByTag(sis.getString("mLogFragmentTag"));
        	chatFragment = (ChatListFragment) fm.findFragmentByTag(sis.getString("mChatFragmentTag"));
        	invitesFragment = (SyncStatusFragment) fm.findFragmentByTag(sis.getString("mInvitesFragmentTag"));
        	connectionsFragment = (SyncStatusFragment) fm.findFragmentByTag(sis.getString("mConnectionsFragmentTag"));
        	subsFragment = (SubscriptionsFragment2) fm.findFragmentByTag(sis.getString("mSubsFragmentTag"));
        	devicesFragment = (SubscriptionsFragment) fm.findFragmentByTag(sis.getString("mDevicesFragmentTag"));
        }
        
    	defaultTextColor = subscriptionText.getTextColors().getDefaultColor();
    	errorColor = getResources().getColor(android.R.color.holo_red_dark);
    	
    	// Whether the panel starts open comes from the preference that the show and hide menu
    	// items write.
    	boolean showStatus = SyncUtil.getPreferences(activity).getBoolean("preferences_show_subs_status_onstart", false);
    	statusContainer.setVisibility(showStatus ? View.VISIBLE : View.GONE);
    	
        db = JobQueries.getDatabase(activity);		
        // initViews returns the first page, which is always chat, so the screen opens on chat.
        Fragment page = initViews();
        showFragment(page);
    	updateFabVisibility();
        
        registerConnectivityReceiver();

        // Runs a new status check on the serial executor. onStatusFetched hands it to
        // SyncUtil.registerSyncAccountAndRun when a check fails and retries remain.
        statusRunnable = new Runnable() {
    	    public void run() {
				new StatusCheckTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    	    }
    	};
        
        showHelpOnStart();
    }
    

    @Override
	public void onResume() {
		super.onResume();
		// Leaves the screen until the first upload has completed; returning early skips the
		// listener registration for a finishing activity.
		if (!SyncUtil.getPreferences(activity).getBoolean("sync_first_upload_done", false)) {
			finish();
			return;
		}
		
        // Because of ||, the chat call runs only when the log call returns false; pending alerts
        // are shown whenever the evaluated call returns true.
        if (SyncLogFragment.markAlertsSeen(activity, true) || ChatListFragment.markAlertsViewed(activity, true))
            etbSyncNotifications.showPendingAlerts(activity);
		
        // Re-reads the live sync state, since sync events may have passed while paused; a pending
        // stop is dropped if no sync runs.
        syncing = etbApplication.isSyncActive();
        if (!syncing)
        	syncPending = false;
        
        refreshSyncUi();
        
        // Registers the application listener that drives sync UI updates while this screen is in
        // front; onDestroy clears it.
        openTaskList();
        registerExitListener();
        
        // The first resume fetches the status, and its success path rebuilds the pages; later
        // resumes rebuild them directly.
        if (firstResume) {
        	fetchAccountStatus(false);
        	firstResume = false;
        } else
        	refreshAll();
        
        ((etbApplication)getApplication()).setCurrentActivity(activity);
	}

    @Override
    public void onBackPressed() {
        // Back first closes an expanded chat actions menu; only a later press leaves the screen.
        if (chatFab.isExpanded()) {
            chatFab.collapse();
            return;
        }

        super.onBackPressed();
    }

    @Override
	public void onPause() {
		((etbApplication)getApplication()).setCurrentActivity(null);
		// Together with clearing the current activity, this undoes what onResume registered, so
		// exit callbacks do not reach a paused screen.
		etbApplication.setExitListener(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Removes the application listener, clears the status-check flag that a running check may
		// have set, and unregisters the connectivity receiver registered in onCreate.
		etbApplication.registerListener(this, null);
        etbSyncService.setStatusCheckActive(activity, false);
		super.onDestroy();
		if (connectivityReceiver != null)
			unregisterReceiver(connectivityReceiver);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves each page's fragment tag so onCreate can find the same instances after recreation.
		if (logFragment != null)
			outState.putString("mLogFragmentTag", logFragment.getTag());
		if (chatFragment != null)
			outState.putString("mChatFragmentTag", chatFragment.getTag());
		if (invitesFragment != null)
			outState.putString("mInvitesFragmentTag", invitesFragment.getTag());
		if (connectionsFragment != null)
			outState.putString("mConnectionsFragmentTag", connectionsFragment.getTag());
		if (subsFragment != null)
			outState.putString("mSubsFragmentTag", subsFragment.getTag());
		if (devicesFragment != null)
			outState.putString("mDevicesFragmentTag", devicesFragment.getTag());
		
		super.onSaveInstanceState(outState);
	}


	/**
	 * Registers an application listener for sync events. Callbacks may set flags directly, but all
	 * view work is posted to handler, which was created on the main thread in onCreate.
	 * onDateChanged ends a sync and may toast a string resource. onThemeChanged ends a sync and
	 * may refetch the status. onStop refreshes everything, and onResume marks a sync as running.
	 */
	private void openTaskList() {
		etbApplication.registerListener(this, new com.belvemex.onthejob.etbApplication.ActivityListener() {
			@Override
			public void onDateChanged(final int messageId) {
				syncing = false;
				syncPending = false;
				refreshSyncViews(false);
				handler.post(new Runnable() {
					public void run() {
						try {
							refreshLayout.setRefreshing(false);
							// A zero id means there is no message to show.
							if (messageId != 0) {
								String msg = getResources().getString(messageId);
								Toast.makeText(etbSyncStatus.this, msg, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			@Override
			public void onThemeChanged(final boolean syncFinished) {
				syncing = false;
				syncPending = false;
				refreshSyncViews(syncFinished);
				handler.post(new Runnable() {
					public void run() {
						try {
							// When a pull to refresh led to a finished sync, the spinner stays on
							// and a status fetch follows, and onStatusFetched turns the spinner
							// off; in every other case it stops now.
							if (syncFinished && refreshLayout.isRefreshing())
								fetchAccountStatus(false);
							else
								refreshLayout.setRefreshing(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			@Override
			public void onStop() {
				handler.post(new Runnable() {
					public void run() {
						try {
							refreshSyncUi();
							refreshAll();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			@Override
			public void onResume() {
				// The next time the menu is prepared, Sync now will read Stop Syncing.
				syncing = true;
				refreshSyncViews(false);
			}

            @Override
            public void onRefresh() {

            }

			@Override
			public void onFontChanged(String fontFamily, boolean largeFont, float multiline) {
			}
			@Override
			public void onLockChanged(boolean isMobileLocked) {
			}
		});
	}
	

	/**
	 * Posts a UI refresh to the main thread; with refresh true it also rebuilds the pages and
	 * reloads each fragment.
	 */
	private void refreshSyncViews(final boolean refresh) {
		handler.post(new Runnable() {
			public void run() {
				try {
					refreshSyncUi();
					if (refresh)
						refreshAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	

	/**
	 * While the screen is resumed, an application exit event reloads the chat list on the main
	 * thread.
	 */
	private void registerExitListener() {
		etbApplication.setExitListener(new com.belvemex.onthejob.etbApplication.ExitListener() {
			@Override
			public void onExit() {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (chatFragment != null)
								chatFragment.reload();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 62001 is the request code chatJobListener uses to pick a job. The chosen job's first
		// sequenced item becomes the chat party, and nothing opens if either id is 0 or less.
		if (requestCode == 62001 && intent != null) {
	    	long jobId = intent.getLongExtra("etb_extra_job_id", 0);
	    	if (jobId > 0) {
	            long jobItemId = JobQueries.getFirstSeqItemId(db, jobId);
	            if (jobItemId > 0) {
	            	Intent i = new Intent(activity, etbChatConversation.class);
	            	i.putExtra("etb_extra_chat_party_type", SchemaConstants.listKindJobItemOrdinal);
	            	i.putExtra("etb_extra_chat_party_id", jobItemId);
	            	AppUtils.launchActivity(activity, i);
					activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	            }
	    	}
		}
		
	}

	private void registerConnectivityReceiver() {
        // The first broadcast after registration is skipped: CONNECTIVITY_ACTION is sticky, so
        // registering delivers the current state at once.
        connectivityChanging = true;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);
	}


	/**
	 * Each connectivity change after the first schedules three network checks, at 0.5, 3 and 6
	 * seconds, giving the connection time to settle. checkNetwork cancels the remaining checks
	 * once the network is back and the message was showing.
	 */
	public class ConnectivityReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        	if (connectivityChanging)
        		connectivityChanging = false;
        	else {
        		handler.postDelayed(networkCheckRunnable, 500L);
        		handler.postDelayed(networkCheckRunnable, 3000L);
        		handler.postDelayed(networkCheckRunnable, 6000L);
        	}
        }
	}
	
	Runnable networkCheckRunnable = new Runnable() {
	    public void run() {
	        // Skipped while finishing, since delayed posts can outlive the screen.
	        if (!activity.isFinishing())
				checkNetwork();
		}
	};
	
    /**
     * Redraws the toolbar subtitle and the status panel from preferences.
     */
    private void refreshSyncUi() {
		updateSubtitle(activity, toolbar);
		isStartupActivity();
    }

	
	/**
	 * Fills the status panel's account, subscription, status and last-synced rows from
	 * preferences. For the status row, disabled beats syncing, syncing beats paused, and otherwise
	 * it reads Idle; disabled and paused show in red. Example: sync enabled, auto sync off and no
	 * sync running gives Paused in red.
	 */
	public void isStartupActivity() {
		SharedPreferences prefs = SyncUtil.getPreferences(activity);
		boolean isEnabled = prefs.getBoolean("preferences_sync_active", false);
		String accountName = prefs.getString("sync_account_name", null);
		boolean combineMobile = prefs.getBoolean("preferences_auto_sync_active", false);
		long lastSyncDate = prefs.getLong("sync_last_success_date", 0);

		accountText.setText(accountName == null ? "Tap to select" : accountName);
		// Without an account the subscription row is blank; otherwise openStartupScreen fills it
		// from the stored subscription state.
		if (accountName == null)
			subscriptionText.setText(null);
		else
            openStartupScreen();
		
		int textColor = defaultTextColor;
		if (!isEnabled) {
			statusText.setText("Sync is disabled");
			textColor = errorColor;
		} else if (etbApplication.isSyncActive())
			statusText.setText("Syncing now");
		else if (!combineMobile) {
			statusText.setText("Paused");
			textColor = errorColor;
		} else
			statusText.setText("Idle");
		statusText.setTextColor(textColor);

		// 0 is the default when no sync has succeeded yet.
		if (lastSyncDate > 0) {
			String date = DateFormat.getDateFormat(activity).format(new Date(lastSyncDate));
			String time = DateFormat.getTimeFormat(activity).format(new Date(lastSyncDate));
			lastSyncedText.setText(date + " " + time);
		} else
			lastSyncedText.setText("Not synced");
	}
	

	/**
	 * Chooses one subtitle by precedence. No account gives none; then an unknown or
	 * never-subscribed state; then any other state that is not valid counts as expired; then
	 * disabled; then paused. Only when all of these pass does it show the last sync time, or Sync
	 * is ON. Example: valid subscription, sync enabled, auto sync on and a stored success time
	 * give Synced: plus the locale date and time.
	 */
	public static void updateSubtitle(Context context, Toolbar toolbar) {
        SharedPreferences prefs = SyncUtil.getPreferences(context);
        boolean isEnabled = prefs.getBoolean("preferences_sync_active", false);
        String accountName = prefs.getString("sync_account_name", null);
        boolean combineMobile = prefs.getBoolean("preferences_auto_sync_active", false);
        long lastSyncDate = prefs.getLong("sync_last_success_date", 0);
        // Unknown user is the default when no status has been stored yet.
        String subsState = prefs.getString("sync_subs_state", "cqSubsStateUnknownUser");

        if (accountName == null)
            toolbar.setSubtitle(null);
        else if ("cqSubsStateUnknownUser".equals(subsState) || "cqSubsStateNever".equals(subsState))
            toolbar.setSubtitle("Subscription required");
        else if (!"cqSubsStateValid".equals(subsState))
            toolbar.setSubtitle("Subscription expired");
        else if (!isEnabled)
            toolbar.setSubtitle("Sync is disabled");
        else if (!combineMobile)
            toolbar.setSubtitle("Sync is paused");
        else {
            if (lastSyncDate > 0) {
                String date = DateFormat.getDateFormat(context).format(new Date(lastSyncDate));
                String time = DateFormat.getTimeFormat(context).format(new Date(lastSyncDate));
                toolbar.setSubtitle("Synced: " + date + " " + time);
            } else
                toolbar.setSubtitle("Sync is ON");
        }
	}

	/**
	 * Sets only the subscription row: None in red for an unknown user or one who never subscribed,
	 * Active for a valid state, and Expired in red for any other stored state.
	 */
	public void openStartupScreen() {
        SharedPreferences prefs = SyncUtil.getPreferences(activity);
        String subsState = prefs.getString("sync_subs_state", "cqSubsStateUnknownUser");
        int textColor = defaultTextColor;
        if ("cqSubsStateUnknownUser".equals(subsState) || "cqSubsStateNever".equals(subsState)) {
			subscriptionText.setText("None");
            textColor = errorColor;
        } else if ("cqSubsStateValid".equals(subsState))
			subscriptionText.setText("Active");
		else {
			subscriptionText.setText("Expired");
            textColor = errorColor;
        }
		subscriptionText.setTextColor(textColor);
	}


	/**
	 * Null never counts as active. Before showFragment has run, only the first page counts, so the
	 * buttons and menu are right on the first draw.
	 */
	private boolean isPageActive(Fragment page) {
		if (page == null)
			return false;
		else if (currentFragment == null)
			return pages.size() > 0 && page == pages.get(0);
		else 
			return currentFragment == page;
	}

    
    /**
     * The log page shows no button, the chat page shows the chat actions menu, and the other pages
     * show the add button. Alpha is set along with visibility because animateFragmentSwitch fades
     * alpha and could otherwise leave a half-faded button.
     */
    private void updateFabVisibility() {
        if (isPageActive(logFragment)) {
            addFab.setVisibility(View.GONE);
            addFab.setAlpha(0f);
            chatFab.setVisibility(View.GONE);
            chatFab.setAlpha(0f);
        } else if (isPageActive(chatFragment)) {
            addFab.setVisibility(View.GONE);
            addFab.setAlpha(0f);
            chatFab.setVisibility(View.VISIBLE);
            chatFab.setAlpha(1f);
        } else {
            addFab.setVisibility(View.VISIBLE);
            addFab.setAlpha(1f);
            chatFab.setVisibility(View.GONE);
            chatFab.setAlpha(0f);
        }
	}


	/**
	 * Rebuilds pages and nav items, shows the current page again, and asks each existing fragment
	 * to reload its data.
	 */
	private void refreshAll() {
        initViews();
        showFragment(currentFragment);
        updateFabVisibility();

        if (logFragment != null)
            logFragment.refresh();
        if (chatFragment != null)
            chatFragment.reload();
        if (invitesFragment != null)
            invitesFragment.refresh();
        if (connectionsFragment != null)
            connectionsFragment.refresh();
        if (subsFragment != null)
            subsFragment.refreshCounts();
    }


	/**
	 * Rebuilds the page list on every call. Chat comes first. The log page follows only when it
	 * has unread records or contacts counted with list type 4. Then come invitations (list type 0,
	 * badged with its contact count) and connections (list type 1). Fragment instances are created
	 * once and reused. Returns the first page, chat.
	 */
	public Fragment initViews() {
		pages.clear();
		ArrayList<NavItem> items = new ArrayList<>();

        chatUnread = ChatUtils.countUnviewed(activity);
        if (chatFragment == null)
            chatFragment = new ChatListFragment();
        pages.add(chatFragment);
        items.add(new NavItem(R.id.etbNavChat, true, chatUnread));

		logUnread = SyncLogFragment.countUnviewed(activity);
		int sentCount = SyncStatusFragment.countContacts(activity, 4);
        // With no unread log records and no such contacts, the log nav item is hidden and its
        // fragment is left out of pages, so the cleanup below removes it from the fragment
        // manager.
        if (logUnread <= 0 && sentCount <= 0)
            items.add(new NavItem(R.id.etbNavLog, false, 0));
        else {
            if (logFragment == null)
                logFragment = new SyncLogFragment();
            pages.add(logFragment);
            items.add(new NavItem(R.id.etbNavLog, true, logUnread));
        }

        if (invitesFragment == null) {
			invitesFragment = new SyncStatusFragment();
			invitesFragment.setListType(0);
		}
		pages.add(invitesFragment);
		int invitesCount = SyncStatusFragment.countContacts(activity, 0);
		items.add(new NavItem(R.id.etbNavInvitations, true, invitesCount));

		if (connectionsFragment == null) {
			connectionsFragment = new SyncStatusFragment();
			connectionsFragment.setListType(1);
		}
		pages.add(connectionsFragment);
		items.add(new NavItem(R.id.etbNavConnections, true, 0));

		// remove pages no longer needed, and add ones that aren't there yet
		try {
            // Any fragment the manager holds that is not in pages is removed, and each missing
            // page is added with its tag. The IllegalStateException is ignored because fragment
            // transactions throw once instance state has been saved.
            FragmentManager fm = getSupportFragmentManager();
			for (Fragment f : fm.getFragments()) {
				if (!pages.contains(f))
                    fm.beginTransaction().remove(f).commit();
			}
			// Each add takes effect at once, so a refresh right after this one finds the page added.
			for (Fragment f : pages) {
				if (!fm.getFragments().contains(f))
                    fm.beginTransaction().add(R.id.pageContainer, f, getPageTag(f)).commitNow();
			}
		} catch (IllegalStateException ignored) {
		}

        // Nav items are applied after the pages are settled, so badges and item visibility match
        // the new list.
        applyNavItems(items);
		return pages.get(0);
	}

    /**
     * Tags let onSaveInstanceState and onCreate find the same instances again; any fragment other
     * than chat, log or invitations gets the connections tag.
     */
    private String getPageTag(Fragment f) {
        if (f == chatFragment)
            return "etbChatPage";
        if (f == logFragment)
            return "etbLogPage";
        if (f == invitesFragment)
            return "etbInvitesPage";
        return "etbConnectionsPage";
    }

    /**
     * With a list, the menu is re-inflated only when some item's wanted visibility differs from
     * whether it is in the menu; hidden items are then removed and the selection restored. Badges
     * update every time. Example: the log count goes from 0 to 2, so the log item is wanted but
     * missing, and the menu is rebuilt with all four items. With null, only the view setup and
     * listener below run.
     */
    private void applyNavItems(ArrayList<NavItem> items) {
        if (items != null) {
            // remove/re-add items if inventory changed
            boolean changedViews = false;
            Menu menu = bottomNav.getMenu();
            for (NavItem i : items) {
                boolean exists = menu.findItem(i.itemId) != null;
                if (i.visible != exists) {
                    changedViews = true;
                    break;
                }
            }
            if (changedViews) {
                int selectedId = bottomNav.getSelectedItemId();
                menu.clear();
                bottomNav.inflateMenu(R.menu.etb_sync_status_navigation);
                for (NavItem i : items)
                    if (!i.visible)
                        menu.removeItem(i.itemId);
                // Re-inflating resets the selection, and restoring it keeps the user's tab.
                bottomNav.setSelectedItemId(selectedId);
            }

            for (NavItem i : items)
                applyThemeColors(i.itemId, i.count);
        }

        // The bottom navigation's first child is its menu view, and each child of that is one item
        // view.
        bottomNavMenuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        // Labels always shown, so the menu view never switches its items to shifting mode.
        bottomNav.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        // turn off shifting mode on each item
        for (int i = 0; i < bottomNavMenuView.getChildCount(); i++) {
            final BottomNavigationItemView item = (BottomNavigationItemView)bottomNavMenuView.getChildAt(i);
            item.setShifting(false);
            // set once again checked value, so view will be updated
            item.setChecked(item.getItemData().isChecked());
        }

        bottomNav.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Counts only visible menu items, so the n-th visible item maps to
                        // pages.get(n) and hidden items such as the log tab do not shift the
                        // pages. Example: with the log hidden, the visible items chat, invitations
                        // and connections map to indexes 0, 1 and 2, matching pages. Selecting the
                        // current page changes nothing.
                        Menu menu = bottomNav.getMenu();
                        int pageIndex = 0;
                        for (int i=0; i< menu.size(); i++) {
                            MenuItem navItem = menu.getItem(i);
                            if (navItem.isVisible()) {
                                if (navItem == item) {
                                    Fragment f = pages.get(pageIndex);
                                    if (f != currentFragment) {
                                        showFragment(f);
                                        animateFragmentSwitch(f);
                                    }
                                    return true;
                                } else
                                    pageIndex++;
                            }
                        }

                        // Returning true in every case keeps the tapped item selected.
                        return true;
                    }
                });
    }

    /**
     * Wanted state of one nav item: its menu id, whether it should be in the menu, and its badge
     * count.
     */
    static class NavItem {
        boolean visible=true;
	    int itemId;
	    int count = 0;

        public NavItem(int itemId, boolean visible, int count) {
            this.itemId = itemId;
            this.visible = visible;
            this.count = count;
        }
    }


    /**
     * Puts a numeric badge on the icon of the nav item with this id, skipping items with no view.
     * A badge already bound is found as the second child of the icon's parent and reused, so
     * repeated refreshes do not stack badges. Otherwise a new badge view is bound to the icon in
     * the accent colour.
     */
    private void applyThemeColors(int itemId, int count) {
        BottomNavigationItemView navItem = (BottomNavigationItemView) bottomNav.findViewById(itemId);
        if (navItem != null) {
        	View v = navItem.findViewById(R.id.icon);
            q.rorbin.badgeview.Badge badge;
        	if (v.getParent() instanceof ViewGroup
        			&& ((ViewGroup)v.getParent()).getChildAt(1) instanceof q.rorbin.badgeview.Badge)
        		badge = (q.rorbin.badgeview.Badge) ((ViewGroup)v.getParent()).getChildAt(1);
        	else {
                badge = new q.rorbin.badgeview.QBadgeView(activity)
        			.bindTarget(v)
        			.setBadgeBackgroundColor(ContextCompat.getColor(activity, R.color.etbColorAccent))
        			.setBadgePadding(1.0f, true)
        			.setBadgeTextSize(12.0f, true)
        			.setGravityOffset(-1.0f, true);
        		((View)v.getParent()).setDuplicateParentStateEnabled(v.isDuplicateParentStateEnabled());
        	}
        	badge.setBadgeNumber(count);
        }
    }

	/**
	 * Shows one page and hides every other, each in its own transaction, then sets the title. Null
	 * falls back to the first page, and only the shown page gets the fade animation. An
	 * IllegalStateException from a transaction after state was saved is ignored.
	 */
	private void showFragment(Fragment fragment) {
		if (fragment == null)
			fragment = pages.get(0);
		currentFragment = fragment;
		try {
            FragmentManager fm = getSupportFragmentManager();
            for (Fragment f : pages) {
                if (f.equals(fragment))
                    fm.beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .show(f).commit();
                else
                    fm.beginTransaction().hide(f).commit();
            }
		} catch (IllegalStateException ignored) {
		}

		// Log and chat have their own titles; other pages use the default.
		String title = "4W Sync";
		if (currentFragment == logFragment)
            title = "4W Sync Log";
        else if (currentFragment == chatFragment)
            title = "4W Chat";
		
		getSupportActionBar().setTitle(title);
	}

	
	/**
	 * Dismiss-all action: clears log alerts on the log page or marks chats changed on the chat
	 * page, then rebuilds the pages so badge counts and the log tab update.
	 */
	private void dismissAllLogs() {
		if (currentFragment == logFragment)
			logFragment.clearAlerts();
		else if (currentFragment == chatFragment)
			chatFragment.onChatsChanged();
		
        rebuildDrawerItems();
	}


	/**
	 * Rebuilds pages and nav items, discarding the first page that initViews returns.
	 */
	public void rebuildDrawerItems() {
		initViews();
	}


	/**
	 * Asks before a sync reset. On yes, sync is disabled locally, the status is redrawn, and a
	 * reset action goes to the sync service if startSyncIfReady allows it.
	 */
	private void confirmResetSync() {
		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SyncUtil.disableSync(activity);
					refreshSyncUi();
					triggerSync("etb_extra_sync_action_reset");
				}
			}
		};
		String msg = "This will remove all data backed up on the servers and " +
				"all data received via sync from other users. " +
				"It will also attempt to remove data you shared with other users from their devices.";
		msg += "\n\n\nAre you sure?";
		AppUtils.showYesNoDialog(activity, "Remove Sync Data", msg, posListener);
	}

	
	/**
	 * A refused start turns off the swipe spinner that the caller may have started.
	 */
	private void triggerSync(String action) {
		if (!startSyncIfReady(action, activity))
			refreshLayout.setRefreshing(false);
	}
	
	
	/**
	 * Starts a sync service action only when the stored account exists on the device, the network
	 * is connected and external storage is mounted, checked in that order. Each failed check tells
	 * the user why and returns false. Example: an account is set but there is no network, so the
	 * no-network toast shows and the result is false.
	 */
	public static boolean startSyncIfReady(String action, Context context) {
		SharedPreferences prefs = SyncUtil.getPreferences(context);
		String accountName = prefs.getString("sync_account_name", null);
		List<String> accountNames = SyncUtil.getDeviceAccounts(context);
		// An account that is no longer on the device is treated like none selected.
		if (TextUtils.isEmpty(accountName) || !accountNames.contains(accountName)) {
			showSelectAccountDialog(context);
			return false;
		} else if (!SyncUtil.isNetworkConnected(context)) {
			Toast.makeText(context, "Cannot sync. No network connection.", Toast.LENGTH_LONG).show();
			return false;
		} else if (!AppUtils.isExternalStorageMounted(context, true)) {
			Toast.makeText(context, "Cannot sync. SD Card is not mounted.", Toast.LENGTH_LONG).show();
			return false;
		} else {
			etbSyncService.startAction(context, action);
			return true;
		}
	}


	/**
	 * Informational dialog; its button only closes it.
	 */
	private static void showSelectAccountDialog(Context context) {
		AppUtils.showMessageDialog(context, "4W Sync", "Please select a Sync Account",
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);
	}


	/**
	 * Refreshes the subscriptions page counts when that page exists.
	 */
	public void openJobList() {
		 if (subsFragment != null)
			 subsFragment.refreshCounts();
	}


	/**
	 * Shows the devices page only when it is among the current pages, and returns whether it did.
	 */
	public boolean openJobItemList() {
		if (devicesFragment != null && pages.contains(devicesFragment)) {
			showFragment(devicesFragment);
			return true;
		} else {
			return false;
		}
	}
	

	//==========================================================================
	//
	// menu handlers
	//
	//==========================================================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.etb_sync_status, menu);
		 return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Rebuilds menu state from preferences and flags each time the menu is prepared. Show and hide
	 * swap with the panel's visibility. Sync now reads Stop Syncing while syncing, and Stop Sync
	 * Pending... (disabled) once a stop was sent. It is hidden while sync is off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences prefs = SyncUtil.getPreferences(activity);
		boolean syncActive = prefs.getBoolean("preferences_sync_active", false);
        boolean autoSyncActive = prefs.getBoolean("preferences_auto_sync_active", false);
		menu.findItem(R.id.etbMenuShowStatus).setVisible(statusContainer.getVisibility() != View.VISIBLE);
		menu.findItem(R.id.etbMenuHideStatus).setVisible(statusContainer.getVisibility() == View.VISIBLE);
        menu.findItem(R.id.etbSyncActive).setTitle(syncActive ? "Disable sync" : "Enable sync");
        menu.findItem(R.id.etbAutoSync).setTitle(autoSyncActive ? "Pause auto sync" : "Resume auto sync");
        menu.findItem(R.id.etbAutoSync).setVisible(syncActive);
        MenuItem syncNowItem = menu.findItem(R.id.etbSyncNow);
		syncNowItem.setTitle(syncing ? (syncPending ? "Stop Sync Pending..." : "Stop Syncing") : "Sync now");
		syncNowItem.setEnabled(!syncPending);
		syncNowItem.setVisible(syncActive);
		// Snapshot of syncing at menu time; onOptionsItemSelected compares it so a tap acts only
		// on the state the title showed.
		wasSyncing = syncing;

		menu.findItem(R.id.etbShowLog).setVisible(false);
		menu.findItem(R.id.etbMyPurchases).setVisible(false);
		menu.findItem(R.id.etbBuy).setVisible(false);
		menu.findItem(R.id.etbResetSync).setVisible(false);

		
		// Show-all appears only on the log page, and its title follows the log fragment's unviewed
		// filter.
		MenuItem logShowAllItem = menu.findItem(R.id.etbSyncLogShowAll);
		logShowAllItem.setVisible(isPageActive(logFragment));
		logShowAllItem.setTitle(logFragment != null && logFragment.isUnviewedOnly()
				? "Show new" : "Show all log records");
		
		MenuItem logDismissAllItem = menu.findItem(R.id.etbSyncLogDismissAll);
		logDismissAllItem.setVisible(isPageActive(logFragment) || isPageActive(chatFragment));
		// Enabled only when the active page has unread items, using the counts from the last
		// initViews.
		logDismissAllItem.setEnabled((isPageActive(logFragment) && logUnread > 0)
				|| (isPageActive(chatFragment) && chatUnread > 0));
		 
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.etbSyncHelp: {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sync-help.example/help/sync/v1/introduction.html"));
				startActivity(intent);
				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Location", "Internet Sync");
				// Logs an analytics event tagged with the help location.
				FlurryLogger.logEventWithParams("HELP", eventParams);
				break;
			}
			
			case R.id.etbAutoSync: {
		        // Toggles auto sync in preferences, redraws the status, and tells the sync service
		        // the preference changed.
		        SharedPreferences prefs = SyncUtil.getPreferences(activity);
				boolean combineMobile = prefs.getBoolean("preferences_auto_sync_active", false);
				prefs.edit().putBoolean("preferences_auto_sync_active", !combineMobile).commit();
				refreshSyncUi();
				etbSyncService.startAction(activity, "etb_extra_sync_action_prefs_auto_change");
				break;
			}
	
			case R.id.etbSyncActive: {
		        // Toggles sync in preferences, redraws the status, and tells the sync service the
		        // preference changed.
		        SharedPreferences prefs = SyncUtil.getPreferences(activity);
				boolean isEnabled = prefs.getBoolean("preferences_sync_active", false);
				prefs.edit().putBoolean("preferences_sync_active", !isEnabled).commit();
				refreshSyncUi();
				etbSyncService.startAction(activity, "etb_extra_sync_action_prefs_active_change");
				break;
			}
	
			case R.id.etbSyncNow: {
				// Acts only when no stop is pending and the syncing state matches the menu
				// snapshot: when idle it starts a sync with the spinner on, and when running it
				// sends a stop and marks it pending. If the state changed since the menu was
				// drawn, for example wasSyncing false but syncing now true, nothing happens.
				if (!syncPending) {  // not currently pending
					if (!wasSyncing && !syncing) {
						refreshLayout.setRefreshing(true);
						triggerSync("etb_extra_sync_action_sync_now");
					} else if (wasSyncing && syncing) { // stop the running sync
						syncPending = true;
						triggerSync("etb_extra_sync_action_stop");
					}
				}
				break;
			}
	
			case R.id.etbResetSync:
				confirmResetSync();
				break;
				
			// This item is visible only on the log page, which exists only when logFragment is
			// set.
			case R.id.etbSyncLogShowAll:
				logFragment.toggleUnviewedFilter();
				break;
				
			case R.id.etbSyncLogDismissAll:
				dismissAllLogs();
				break;
				
			case R.id.etbBuy: {
	    		Intent intent = new Intent(activity, ProductList.class);
	    		// Single-top and reorder-to-front bring an existing instance forward instead of
	    		// stacking a new one.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intent);
				break;
			}

			case R.id.etbSyncSetup:
	    		Intent intent = new Intent(activity, etbSyncSetup.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intent);
				break;
				
			case R.id.etbSyncPreferences:
	    		intent = new Intent(activity, etbSyncPrefs.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intent);
				break;
				
			case R.id.etbMyPurchases:
	    		intent = new Intent(activity, PurchaseList.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intent);
				break;

	        case R.id.etbMenuShowStatus:
	        	// Animates the panel and stores the choice, so the next launch opens with the same
	        	// panel state.
	        	showStatusPanel();
	        	saveStatusVisibility(true);
	            break;
	
	        case R.id.etbMenuHideStatus:
	        	hideStatusPanel();
	        	saveStatusVisibility(false);
	            break;

	        case R.id.etbMenuHelp:
	        	showSetupHelp();
	            break;
	    }
		return true;
	}


	private void saveStatusVisibility(boolean visible) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putBoolean("preferences_show_subs_status_onstart", visible).commit();
	}
	
	
	/**
	 * Expands the panel; the action passed to AppUtils.expandView invalidates the menu, so
	 * onPrepareOptionsMenu swaps show and hide based on the panel's visibility.
	 */
	private void showStatusPanel() {
		Activity activity = this;
		Runnable action = new Runnable() {
			public void run() {
				activity.invalidateOptionsMenu();
			}
		};
		AppUtils.expandView(statusContainer, action);
	}
	
	private void hideStatusPanel() {
		Activity activity = this;
		Runnable action = new Runnable() {
			public void run() {
				activity.invalidateOptionsMenu();
			}
		};
		AppUtils.collapseView(statusContainer, action);
	}


	/**
	 * The flag and the expansion both wait 500 ms.
	 */
	private void showNetworkMsg() {
		handler.postDelayed(new Runnable() {
			public void run() {
				networkMsgShown = true;
				AppUtils.expandView(networkMsgView, null);
			}
		}, 500);
	}
	
	
	private void hideNetworkMsg() {
		handler.postDelayed(new Runnable() {
			public void run() {
				networkMsgShown = false;
		        AppUtils.collapseView(networkMsgView, null);
			}
		}, 500);
	}
	
	
	/**
	 * Connected: hides a shown message, cancels queued checks and refetches the account status.
	 * Disconnected: shows the message unless it is already shown. Connected with no message shown
	 * does nothing.
	 */
	private void checkNetwork() {
		if (SyncUtil.isNetworkConnected(activity)) {
	        if (networkMsgShown) {
	        	handler.removeCallbacks(networkCheckRunnable);
	        	hideNetworkMsg();
				fetchAccountStatus(false);
	        }
		} else if (!networkMsgShown)
        	showNetworkMsg();
	}
	
	
	/**
	 * Help shows on start until it has been dismissed once; the flag defaults to true.
	 */
	private void showHelpOnStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showHelp = prefs.getBoolean("preferences_show_sync_help_onstart", true);
        if (showHelp)
        	showSetupHelp();
	}

	/**
	 * Shows the setup hints. On the first dismissal the button clears the show-on-start flag and
	 * explains how to reopen the hints. While the flag is still true the dialog cannot be
	 * cancelled, so that first dismissal goes through the button.
	 */
	private void showSetupHelp() {
		AlertDialog alertDialog = AppUtils.showHtmlDialog(activity, null, R.raw.sync_setup, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				        boolean showHelp = prefs.getBoolean("preferences_show_sync_help_onstart", true);
				        if (showHelp) {
				            prefs.edit().putBoolean("preferences_show_sync_help_onstart", false).commit();
							AppUtils.showMessageDialog(activity, "Sync Setup Hints", "To view the sync setup hints again, tap the help icon.",
								null);
				        }
					}
				});
		if (alertDialog != null) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	        boolean showHelp = prefs.getBoolean("preferences_show_sync_help_onstart", true);
	        if (showHelp)
				alertDialog.setCancelable(false);
		}
	}
	

	/**
	 * Starts a status check only with a selected account that is present on the device and a
	 * network connection. Each failed check stops the swipe spinner, and with
	 * showMissingNetworkMsg true (swipe refresh) it also toasts why; only the account cases blank
	 * the subscription row. A started check resets the retry count.
	 */
	private void fetchAccountStatus(boolean showMissingNetworkMsg) {
		SharedPreferences prefs = SyncUtil.getPreferences(activity);
		String accountName = prefs.getString("sync_account_name", null);

		if (accountName == null) {
			subscriptionText.setText(null);
			refreshLayout.setRefreshing(false);
		} else if (!SyncUtil.hasAccount(activity, accountName)) {
			if (showMissingNetworkMsg)
				Toast.makeText(activity, "Account cannot be verified. Go to My Account to re-select.", Toast.LENGTH_LONG).show();
			subscriptionText.setText(null);
			refreshLayout.setRefreshing(false);
		} else if (!SyncUtil.isNetworkConnected(activity)) {
			if (showMissingNetworkMsg)
				Toast.makeText(activity, "No network connection.", Toast.LENGTH_LONG).show();
			refreshLayout.setRefreshing(false);
		} else {
			FlurryLogger.logEvent("getAccountSyncStatusFromServer");
			statusRetryCount = 0;
			new StatusCheckTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}


	/**
	 * Set in onCreate; it starts a check without resetting statusRetryCount, so retries count
	 * toward the limit.
	 */
	Runnable statusRunnable;
	/**
	 * Runs the subscription request off the main thread and updates the UI afterwards. All
	 * instances use the serial executor, so their background parts run one at a time.
	 */
	private class StatusCheckTask extends AsyncTask<Object, Void, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			return runCheck(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A finishing screen cancels the task, and AsyncTask does not call onPostExecute for a
			// cancelled task.
			if (etbSyncStatus.this.isFinishing())
				cancel(true);
			else {
				statusChecking = true;
				subscriptionText.setText("Checking....");
				// Tells the sync service a check is running; onStatusFetched or onDestroy clears
				// it.
				etbSyncService.setStatusCheckActive(activity, true);
			}
		}
		
		/**
		 * Returns 0 in every case; the outcome travels in statusFetched and the result fields.
		 */
		protected Integer runCheck(Object... params) {
			requestSubscriptionData();
			return 0;
		}
		

		@Override
		protected void onPostExecute(Integer result) {
			onStatusFetched(result);
		}
		
		/**
		 * On success, redraws the subtitle and subscription row, rebuilds the pages, then shows
		 * any server message: a subscription prompt when the code is 1003, or else the message
		 * text. On failure with fewer than 3 retries it retries and returns early, leaving
		 * statusChecking, the service flag and the spinner for the next attempt. Once the count
		 * reaches 3, the row shows Unknown and a dialog explains.
		 */
		protected void onStatusFetched(Integer result) {
			if (statusFetched) {
				updateSubtitle(activity, toolbar);
				openStartupScreen();
				refreshAll();
				// resultText is cleared at the start of each response, so a known-status answer
				// shows no dialog.
				if (resultCode != null && resultText != null) {
					if ("1003".equals(cqResultCode))
						etbSyncService.showSubscriptionPrompt(activity, activity, true, getPackageName());
					else
						AppUtils.showMessageDialog(activity, "Account Sync Status", resultText, null);
				}
				
			} else {
				if (statusRetryCount < 3) {
					statusRetryCount++;
		    		SyncUtil.registerSyncAccountAndRun(etbSyncStatus.this, handler, statusRunnable);
					return;
				} else {
					subscriptionText.setText("Unknown");
					if (!activity.isFinishing())
						AppUtils.showMessageDialog(activity, "Account Sync Status",
								"Unable to get the account's sync status at this time.\nPlease try again later.", null);
				}
			}
			statusChecking = false;
			// The service flag and spinner are cleared only when no sync runs.
			if (!syncing) {
		        etbSyncService.setStatusCheckActive(activity, false);
				refreshLayout.setRefreshing(false);
			}
		}
	}
	
	/**
	 * Marks the fetch as successful before sending, and onFailure resets the flag. Requests
	 * subscriber data for the one stored account, with device info, and AccountStatusReceiver
	 * handles the reply.
	 */
	private void requestSubscriptionData() {
		statusFetched = true;
		String accountName = SyncUtil.getPreferences(activity).getString("sync_account_name", null);
    	ArrayList<String> emails = new ArrayList<String>();
    	emails.add(accountName);
    	SyncUtil.createRequestFactory(activity, BillingRequestFactory.class, false, "getSubscribersData_etbSyncStatus")
    		.billingRequest()
    		.getSubscribersData(SyncUtil.buildDeviceInfo(activity), emails)
    		.fire(new AccountStatusReceiver());
	}



	/**
	 * Receiver for the subscriber data request; it writes its results into the activity's fields.
	 */
	public class AccountStatusReceiver extends Receiver<List<DataProxy>> {
		@Override
		public void onSuccess(List<DataProxy> dataList) {
			handleStatusResponse(dataList);
		}

		@Override
		public void onFailure(ServerFailure failure) {
			statusFetched = false;
		}
		
		/**
		 * Reads only the first DataProxy, whose columns and values are parallel lists looked up by
		 * column name. A cqResultCodeKnown answer goes to preferences through applySubsData. Any
		 * other answer keeps resultCode, cqResultCode and cqText for onStatusFetched, and a
		 * missing resultCode or cqResultCode column gives null.
		 */
		public void handleStatusResponse(List<DataProxy> data) {
			resultText = null;
	    	DataProxy dp = data.get(0);
	    	List<String> cols = dp.getCols();
	    	List<String> vals = dp.getValues();
	    	String cqResultCode = vals.get(cols.indexOf("cqResultCode"));
	    	if ("cqResultCodeKnown".equals(cqResultCode))
	    		applySubsData(activity, dp);
	    	else {
	    		int i = cols.indexOf("resultCode");
	    		etbSyncStatus.this.resultCode = i < 0 ? null : vals.get(i);
	    		i = cols.indexOf("cqResultCode");
	    		etbSyncStatus.this.cqResultCode = i < 0 ? null : vals.get(i);
	    		i = cols.indexOf("cqText");
	    		resultText = vals.get(i);
	    	}
		}
	}


	/**
	 * Stores a server row's subscription data in preferences in one commit: the state, the paying
	 * account, the subscription accounts and their valid-to values, and the device infos merged
	 * with the stored ones by ServerConsts.DeviceInfo.updateBySubsQuery. Each value is found by
	 * column name in the parallel lists. Static, so it needs only a context.
	 */
	public static void applySubsData(Context context, DataProxy dp) {
		List<String> cols = dp.getCols();
		List<String> vals = dp.getValues();
		
    	String deviceInfo = ServerConsts.DeviceInfo.updateBySubsQuery(vals.get(cols.indexOf("DeviceInfos")),
    			SyncUtil.getPreferences(context).getString("sync_users_device_infos", null)); // current infos

    	SharedPreferences.Editor ed = SyncUtil.getPreferences(context).edit();
		ed.putString("sync_subs_state", vals.get(cols.indexOf("cqSubsState")))
			.putString("sync_subs_paid_by_account", vals.get(cols.indexOf("cqSubsPaidByAccount")))
			.putString("sync_users_subs_accounts", vals.get(cols.indexOf("SubsAccounts")))
			.putString("sync_users_subs_valid_tos", vals.get(cols.indexOf("SubsValidTos")))
			.putString("sync_users_subs_accounts_valid_tos", vals.get(cols.indexOf("SubsAccountsValidTos")))
			.putString("sync_users_device_infos", deviceInfo)
			.commit();
	}


	/**
	 * Fades the floating button over 400 ms when the page changes. For chat, invitations or
	 * connections: when no button is visible (coming from the log page), the target button fades
	 * in from 0; otherwise the change is immediate. For the log page, the visible button fades
	 * out. At the end, updateFabVisibility sets the final state for the current page.
	 */
	private void animateFragmentSwitch(Fragment f) {
		if (f == chatFragment || f == invitesFragment || f == connectionsFragment) {
			// Chat uses the chat actions menu; invitations and connections use the add button.
			View fab = f == chatFragment ? chatFab : addFab;
			if (addFab.getVisibility() == View.GONE && chatFab.getVisibility() == View.GONE) {
				fab.setVisibility(View.VISIBLE);
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						fab.setAlpha(interpolatedTime);
						fab.requestLayout();
						// interpolatedTime reaches exactly 1 on the last frame, which is when the
						// final visibility is applied.
						if (interpolatedTime == 1)
							updateFabVisibility();
					}
				};
				a.setDuration(400L);
				fab.startAnimation(a);
			} else
				updateFabVisibility();
			
		} else {
			final View fab;
			if (addFab.getVisibility() == View.VISIBLE)
				fab = addFab;
			else if (chatFab.getVisibility() == View.VISIBLE)
				fab = chatFab;
			else
				fab = null;
			
			if (fab != null) {
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						fab.setAlpha(1f - interpolatedTime);
						fab.requestLayout();
						if (interpolatedTime == 1)
							updateFabVisibility();
					}
				};
				a.setDuration(400L);
				fab.startAnimation(a);
			} else
				updateFabVisibility();
		}
	}

	
	//==========================================================================
	//
	// button handlers
	//
	//==========================================================================
	
    View.OnClickListener overflowListener = new View.OnClickListener() {
        // Tapping the status panel opens the toolbar overflow menu.
        public void onClick(View v) {
            toolbar.showOverflowMenu();
        }
    };
	
    /**
     * The add button starts etbSyncWho.
     */
    View.OnClickListener addListener = new View.OnClickListener() {
        public void onClick(View v) {
			Intent intent = new Intent(activity, etbSyncWho.class);
			startActivity(intent);
        }
    };
	
    /**
     * Starts a one-to-one chat from the contact picker, using only the first picked email.
     * Chatting with the account's own email (case-insensitive) is refused with a toast. An
     * existing direct chat group is looked up by the key that ChatUtils.buildDirectChatKey builds
     * from the contact kind and both emails; its id is passed only when found, otherwise the
     * conversation opens with the partner email alone.
     */
    View.OnClickListener chatContactListener = new View.OnClickListener() {
        public void onClick(View v) {
			ChatGroupPickerDialog.MembersSelectedListener selectListener = new ChatGroupPickerDialog.MembersSelectedListener() {
				@Override
				public void onMembersSelected(ChatGroupPickerDialog.GroupSelection whoList) {
					Log.e(logTag, "OnContactsSelected(): whoEmailList: " + whoList.memberEmails);
					if (whoList.memberEmails.size() > 0) {
						String myEmail = SyncUtil.getPreferences(activity).getString("sync_account_name", null);
						String partnerEmail = whoList.memberEmails.get(0);
						if (myEmail.equalsIgnoreCase(partnerEmail))
							Toast.makeText(activity.getApplicationContext(), "Cannot use 4W to chat with self :)", Toast.LENGTH_LONG).show();
						else {
							Intent i = new Intent(activity, etbChatConversation.class);
							i.putExtra("etb_extra_chat_party_type", SchemaConstants.listKindGroupOrdinal);
							i.putExtra("etb_extra_chat_group_type", SchemaConstants.contactKindContactOrdinal);
							i.putExtra("etb_extra_chat_party_email", partnerEmail);
							// sqlEscapeString quotes the key so it sits in the where clause as a
							// string literal.
							String directDbWhere = "tbcgUuid = " + DatabaseUtils.sqlEscapeString(
									ChatUtils.buildDirectChatKey(SchemaConstants.contactKindContactOrdinal, myEmail, partnerEmail));
							long partyId = JobQueries.queryLong(db, "tbtChatGroups", BaseColumns._ID, directDbWhere, 0);
							if (partyId > 0)
								i.putExtra("etb_extra_chat_party_id", partyId);
							AppUtils.launchActivity(activity, i);
							activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
					}
				}
			};
			new ChatGroupPickerDialog(activity, true, SchemaConstants.ContactKind.CONTACT, null, null, selectListener).show();
			chatFab.collapse();
        }
    };
	
    /**
     * Creates a group chat: the account plus every picked member become members, with the account
     * as the only admin. With a positive group id, one event of kind 2 is stored for the group and
     * one of kind 3 for each member other than the account, a chat send sync action starts, and
     * the conversation opens. The chat list reloads whether or not the group was created.
     */
    View.OnClickListener chatGroupListener = new View.OnClickListener() {
        public void onClick(View v) {
			ChatGroupPickerDialog.MembersSelectedListener selectListener = new ChatGroupPickerDialog.MembersSelectedListener() {
				@Override
				public void onMembersSelected(ChatGroupPickerDialog.GroupSelection whoList) {
					Log.e(logTag, "OnContactsSelected(): whoEmailList: " + whoList.memberEmails);
					if (whoList.memberEmails.size() > 0) {
						String myEmail = SyncUtil.getPreferences(activity).getString("sync_account_name", null);
						ArrayList<String> allEmails = new ArrayList<>();
						allEmails.add(myEmail);
						allEmails.addAll(whoList.memberEmails);
						ArrayList<String> adminEmails = new ArrayList<>();
						adminEmails.add(myEmail);
						long groupId = ChatDataStore.createChatGroup(etbSyncStatus.this, SchemaConstants.contactKindGroupOrdinal,
								whoList.groupName, allEmails, adminEmails);
						if (groupId > 0) {
							ChatDataStore.insertChatEvent(etbSyncStatus.this, 2, SchemaConstants.ListKind.GROUP, groupId, null);
							for (String email : allEmails)
								if (!TextUtils.equals(myEmail, email))
									ChatDataStore.insertChatEvent(etbSyncStatus.this, 3, SchemaConstants.ListKind.GROUP, groupId, email);
							etbSyncService.startAction(etbSyncStatus.this, "etb_extra_sync_action_chat_send");
							Intent i = new Intent(activity, etbChatConversation.class);
							i.putExtra("etb_extra_chat_party_type", SchemaConstants.listKindGroupOrdinal);
							i.putExtra("etb_extra_chat_group_type", SchemaConstants.contactKindGroupOrdinal);
							i.putExtra("etb_extra_chat_party_id", groupId);
							AppUtils.launchActivity(activity, i);
							activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
						chatFragment.reload();
					}
				}
			};
			new ChatGroupPickerDialog(activity, true, SchemaConstants.ContactKind.GROUP, null, null, selectListener).show();
			chatFab.collapse();
        }
    };
	
    /**
     * Picks a job for a job chat; onActivityResult handles request code 62001.
     */
    View.OnClickListener chatJobListener = new View.OnClickListener() {
        public void onClick(View v) {
			Intent i = new Intent(activity, etbTimePickJobActivity.class);
			startActivityForResult(i, 62001);
			chatFab.collapse();
        }
    };
	
	/**
	 * Pull to refresh on the log or chat page starts a sync when none is running or pending; on
	 * other pages, or while a sync runs, it refetches the account status with toasts that explain
	 * any failure.
	 */
	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			if ((isPageActive(logFragment) || isPageActive(chatFragment)) && !syncPending && !syncing)
				triggerSync("etb_extra_sync_action_sync_now");
			else
				fetchAccountStatus(true);
		}
	};


}
