/*
 * Tracks this activity's lifecycle state, themes the toolbar and status bar, and records the
 * activity in ActivityHistory. onCreate either calls recreate when ActivityHistory reports extra
 * instance state, or restores historyInstanceId from the saved bundle, falling back to
 * ActivityHistory. onStop decides whether to save a history entry, using isStartingActivity (set
 * by the start methods, reset in onResume) and suppressHistory. Starts go through PermissionGate
 * unless the intent carries the start-super extra. A keyed store travels inside the saved-instance
 * bundle, and a layout listener sends sync heartbeat broadcasts, rate-limited across all
 * instances.
 */
package com.belvemex.onthejob;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvemex.onthejob.permissions.PermissionGate;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.util.EtbMutableLong;
import com.belvemex.onthejob.util.PositionScroller;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class BaseActivity extends AppCompatActivity {
	private static final Boolean debugLogging = false;
	/**
	 * Comes from the saved bundle when present, otherwise from
	 * ActivityHistory.cleanHistoryAndGetTime; onStop replaces it with what saveHistoryEntry
	 * returns.
	 */
	protected long historyInstanceId;
	private boolean pendingFlag = false;
	/**
	 * Static, so every BaseActivity instance shares one timestamp; the layout listener also uses
	 * it as its lock.
	 */
	private static EtbMutableLong lastHeartbeat = new EtbMutableLong(0L);
	/**
	 * Weak references, so this list does not keep fragments alive after the activity drops them.
	 */
	List<WeakReference<Fragment>> attachedFragments = new ArrayList<>();
	protected boolean pendingHistory = false;
	/**
	 * Read from the first attribute of StyleIds.Attrs.etb in onCreate; when true, the status bar
	 * is left uncoloured and the content gets dialog padding.
	 */
	boolean useDialogStyle = false;
	protected boolean showJobItemBand;
	protected boolean stateFlag = false;
	/**
	 * Zero means no record; for an untracked activity, onStop adds a history entry only when this
	 * is above zero.
	 */
	protected long historyEditedRecordId = 0;
	protected boolean calledByHistory = false;
	protected boolean isRecreated = false;
	protected boolean isStartingActivity = false;
	protected boolean instanceStateDone = false;
	protected boolean suppressHistory = false;
	protected int historyRequestCode = -1;
    public enum LifecycleState { NONE, CREATED, STARTED, RESUMED, POST_RESUMED, PAUSED, STOPPED };
	/**
	 * Stays NONE until onCreate; each lifecycle callback below overwrites it right after calling
	 * super.
	 */
	public LifecycleState lifecycleState = LifecycleState.NONE;
	/**
	 * Values must be Parcelable, because onSaveInstanceState casts each one to Parcelable; a value
	 * of any other type throws ClassCastException there.
	 */
	private Map<String, Object> savedInstanceData = new HashMap<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		lifecycleState = LifecycleState.CREATED;
		// ASYNCTASK INITIALIZATION CODE
        try {
            // Loads the AsyncTask class during onCreate; a ClassNotFoundException is only printed.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

		// When ActivityHistory holds extra state for this activity, it is rebuilt with recreate,
		// and isRecreated keeps the pending onStop from adding a history entry.
		if (ActivityHistory.hasExtraInstanceState(this, savedInstanceState)) {
			if (debugLogging) Log.e("etbBaseActivity", "onCreate(): ~~~~~~~~~~~~~  RECREATING  ~~~~~~~~~~~~~~~~~");
			isRecreated = true;
			recreate();
		}
		else {
			if (debugLogging) Log.e("etbBaseActivity", "onCreate(): savedInstanceState: " + savedInstanceState);
			calledByHistory = getIntent().getBooleanExtra("etb_extra_called_by_history", false);
			// A rotation or process restore keeps the same history id; only a fresh launch asks
			// ActivityHistory for a new one.
			if (savedInstanceState != null && savedInstanceState.containsKey("mHistoryInstanceId")) {
				historyInstanceId = savedInstanceState.getLong("mHistoryInstanceId");
			}
			else {
				historyInstanceId = ActivityHistory.cleanHistoryAndGetTime(this, historyEditedRecordId);
			}
			if (savedInstanceState != null) {
				instanceStateDone = savedInstanceState.getBoolean("etb_instance_state_done");
			}
		}

		// The TypedArray must be recycled right after the single boolean is read, as the next
		// lines do.
		TypedArray styledAttributes = obtainStyledAttributes(StyleIds.Attrs.etb);
		useDialogStyle = styledAttributes.getBoolean(0, false);
		styledAttributes.recycle();

		applyPrimaryTheme();
	}

	@SuppressLint("ResourceAsColor")
	protected void applyPrimaryTheme() {
		applyThemeColors(R.color.etbColorPrimary, R.color.etbColorPrimaryDark);
	}

	@SuppressLint("ResourceAsColor")
	protected void applyEditTheme() {
		applyThemeColors(R.color.etbColorEdit, R.color.etbColorEditDark);
	}

	@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
	private void applyThemeColors(int headlineRes, int statusRes) {
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.headerToolbar);
		if (toolbar != null) {
			toolbar.setBackgroundResource(headlineRes);
		}
		// setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
		// FLAG_TRANSLUCENT_STATUS cleared, so both flag changes come first.
		if (Build.VERSION.SDK_INT >= 21 && !useDialogStyle) {
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(statusRes));
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);

		// check for lollipop dialog style
		if (useDialogStyle && Build.VERSION.SDK_INT >= 21) {
			View decor = getWindow().findViewById(android.R.id.content);
			int pad = getResources().getDimensionPixelSize(R.dimen.etbDialogPadding);
			View parent = (View)decor.getParent();
			// Full padding at the sides and a third of it at top and bottom; for example, a 24 px
			// dimension gives 24, 8, 24, 8.
			parent.setPadding(pad, pad/3, pad, pad / 3);
			decor.setBackgroundResource(R.drawable.abc_menu_dropdown_panel_holo_light);
		}
		// A new listener is added on every setContentView call, and it runs on every global layout
		// pass, so the rate limit below carries the load.
		getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (SyncUtil.isSyncEnabled(BaseActivity.this)) {
							synchronized (lastHeartbeat) {
								long nowMsec = System.currentTimeMillis();
								// Window of 120000 ms, checked under the shared lock: with the
								// last send at 0, a layout at 100000 sends nothing and one at
								// 130000 sends both broadcasts. The initial 0 makes the first
								// layout after sync is enabled send at once.
								if (nowMsec - lastHeartbeat.value > (1000 * 60 * 2)) { // at most once every 2 minutes
									BaseActivity.this.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
									BaseActivity.this.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
									lastHeartbeat.value = System.currentTimeMillis();
								}
							}
						}
					}
				});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent still returns the original intent, so the flag is re-read from the delivered
		// one.
		calledByHistory = intent.getBooleanExtra("etb_extra_called_by_history", false);
	}

	@Override
	protected void onStart() {
        super.onStart();
		lifecycleState = LifecycleState.STARTED;
        // The session opened here is closed at the end of onStop.
        FlurryLogger.startSession(this, getClass());
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleState = LifecycleState.RESUMED;
		// History suppression lasts only until the next resume.
		suppressHistory = false;

		// Cleared on resume, so only a tracked start made between this resume and the next stop
		// counts in onStop.
		isStartingActivity = false;

		// the job item color band
		View jobItemExploreBand = findViewById(R.id.jobItemBand);
		if (jobItemExploreBand != null) {
			if (showJobItemBand) {
				jobItemExploreBand.setVisibility(View.VISIBLE);
				jobItemExploreBand.setBackgroundColor(ContextCompat.getColor(this, R.color.etbJobItemColor));
			}
			else {
				jobItemExploreBand.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		lifecycleState = LifecycleState.POST_RESUMED;
	}

	@Override
	protected void onPause() {
        super.onPause();
		lifecycleState = LifecycleState.PAUSED;
	}

	@Override
	protected void onStop() {
        super.onStop();
		lifecycleState = LifecycleState.STOPPED;

		// A null config means the activity is not configured for history, and nothing is added.
		ActivityHistory.ActivityConfig config = ActivityHistory.getConfig(this);

		boolean addToHistory = false;
		if (config != null) {
			// A tracked activity is added only when it is starting a tracked activity. An
			// untracked one is added only when it is finishing with an edited record. Example:
			// untracked, finishing, historyEditedRecordId 42 gives true, and with 0 gives false.
			// Example: tracked and finishing without starting anything gives false.
			addToHistory = !isRecreated && !suppressHistory && ((!config.tracked && isFinishing()) || isStartingActivity) && (config.tracked || historyEditedRecordId > 0);
		}
		if (debugLogging && config != null) {
			Log.e("etbBaseActivity", "onStop(): " + this.getClass().getName() + "   addToHistory: " + addToHistory + "   mIsActivityRecreated: " + isRecreated + "   mHistoryEditedRecordId: " + historyEditedRecordId + "   isHubActivity: " + config.tracked + "   mIsStartingActivity: " + isStartingActivity + "   getAction(): " + getIntent().getAction() + "   isFinishing(): " + isFinishing());
		}
		if (addToHistory) {
			Bundle instanceData = null;
			try {
				// Only activities that ActivityHistory marks as saving state have their instance
				// bundle captured. Any exception while saving is swallowed, so onStop still
				// reaches endSession.
				if (ActivityHistory.savesInstanceState(this)) {
					instanceData = new Bundle();
					this.onSaveInstanceState(instanceData);
				}
				historyInstanceId = ActivityHistory.saveHistoryEntry(this, historyEditedRecordId, historyInstanceId, historyRequestCode, this.isFinishing(), instanceData);
			} catch (Exception e) {
			}
		}
		FlurryLogger.endSession(this);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Fragments are collected as they attach.
		attachedFragments.add(new WeakReference<>(fragment));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("mHistoryInstanceId", historyInstanceId);
		outState.putBoolean("etb_instance_state_done", instanceStateDone);

		Bundle savedData = new Bundle();
		for(Map.Entry<String,Object> savedDataEntry : savedInstanceData.entrySet()) {
			// Every map value is written as a Parcelable under its own key in a nested bundle,
			// which onRestoreInstanceState reads back.
			savedData.putParcelable(savedDataEntry.getKey(), (Parcelable)savedDataEntry.getValue());
		}
		outState.putBundle("mSavedInstanceData", savedData);

		ActivityHistory.restoreInstanceState(this, outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Bundle savedBundle = savedInstanceState.getBundle("mSavedInstanceData");
		// The map is cleared first, so the restored bundle replaces all earlier entries instead of
		// merging with them.
		savedInstanceData.clear();
		if (savedBundle != null) {
			for (String key : savedBundle.keySet()) {
				savedInstanceData.put(key, savedBundle.get(key));
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		final boolean startSuper = intent.getBooleanExtra("etb_extra_start_super", false);
		if (startSuper == true) {
			// The marker is removed before the framework sees the intent, so it does not reach the
			// started activity.
			intent.removeExtra("etb_extra_start_super");
			if (intent.getComponent() != null) {
				if (debugLogging) Log.e("etbBaseActivity", "startActivity(): ClassName: " + intent.getComponent().getClassName());
				// Only starts whose target class ActivityHistory tracks set isStartingActivity,
				// which onStop then uses.
				if (ActivityHistory.isTrackedActivity(intent.getComponent().getClassName())) {
					isStartingActivity = true;
				}
			}
			super.startActivity(intent);
		}
		else {
			// Intents without the start-super marker are handed to PermissionGate and never reach
			// the framework from here.
			PermissionGate.launchActivity(this, intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		final boolean startSuper = intent.getBooleanExtra("etb_extra_start_super", false);
		if (startSuper == true) {
			intent.removeExtra("etb_extra_start_super");
			if (intent.getComponent() != null) {
				if (debugLogging) Log.e("etbBaseActivity", "startActivityForResult(): ClassName: " + intent.getComponent().getClassName());
				if (ActivityHistory.isTrackedActivity(intent.getComponent().getClassName()))  {
					isStartingActivity = true;
				}
			}
			super.startActivityForResult(intent, requestCode);
		}
		else {
			PermissionGate.launchActivityForResult(this, intent, requestCode);
		}
	}

	protected void setNavigationClickListener(final View.OnClickListener listener) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		if (toolbar != null) {
			// Reads the toolbar's private logo view by reflection; when the field is not found,
			// nothing happens.
			Field f = PositionScroller.findField(toolbar.getClass(), "mLogoView");
			if (f != null) {
				f.setAccessible(true);
				try {
					// The logo is set before the field is read, and the value read is then used as
					// the ImageView that gets the click listener.
					toolbar.setLogo(R.drawable.ic_arrow_up_white_24dp);
					ImageView logoView = (ImageView) f.get(toolbar);
					int pad = AppUtils.dpToPx(this, 8);
					// Padding of 8 dp converted to pixels on the top, right and bottom, and zero
					// on the left.
					logoView.setPadding(0, pad, pad, pad);

					logoView.setOnClickListener(listener);

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void putSavedData(String key, Object value) {
		// A later put under the same key replaces the earlier value.
		savedInstanceData.put(key, value);
	}

	public Object getSavedData(String key) {
		return savedInstanceData.get(key);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppUtils.fixPopupMenuUnderlines(this, menu);
		// Returning true keeps the menu shown after the underline adjustment.
		return true;
	}
}
