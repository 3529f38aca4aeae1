/*
 * Dashboard tile that, once calendar read permission is held, shows an AgendaCalendarView inside
 * its frame and implements CalendarNavigator by delegating to that view. setupCalendar creates the
 * view, registers a time-change receiver and a calendar content observer, hides the permission
 * prompt and sets calendarReady. onBindContent removes both listeners and onUnload releases the
 * view; etbDash calls them on pause and when it discards the tile on resume, so a fresh tile
 * registers again. Clicking the cover fades the other tiles, then opens the full calendar screen.
 */
package com.belvemex.onthejob.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belvemex.android.provider.Calendar;
import com.belvemex.calendar22.CalendarNavigator;
import com.belvemex.calendar22.CalendarPreferenceActivity;
import com.belvemex.calendar22.etbCalMain;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.permissions.Permissions;

public class etbDashAgenda extends etbDashFrameLayout implements CalendarNavigator {

	private Context context;
	private ContentResolver resolver;

	private boolean inflated = false;
	private boolean calendarReady = false;

	private etbDash dash;
	private AgendaCalendarView calendarView;
	private View permissionsPrompt;
	private Time time;
	private static boolean initialized = false;
	private int hours;

	public etbDashAgenda(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public etbDashAgenda(Context context, etbDash dash) {
		super(context);
		this.dash = dash;
		inflateView(context);
	}

	private void inflateView(Context context) {

		// Guards inflateView so the layout, calendar setup and click listener are created only
		// once per view.
		if (inflated) {
			return;
		}

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.etb_dash_agenda, this);
		permissionsPrompt = findViewById(R.id.permissionsPrompt);
		setupCalendar();

		// A click on the cover fades the other tiles and opens the calendar.
		findViewById(R.id.etbDashAgendaCover).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dash != null) {
							dash.fadeOut(etbDashAgenda.this, new Runnable() {

								@Override
								public void run() {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setClass(etbDashAgenda.this.context, etbCalMain.class);
									etbDashAgenda.this.context.startActivity(intent);
								}
							});
						}
					}
				});

		inflated = true;
	}

	private void setupCalendar() {

		// Without permission, nothing is created and the prompt stays visible. Because
		// calendarReady stays false, refresh, onBindContent and onUnload then do nothing.
		if (calendarReady
				|| !Permissions.hasTopicPermissions(context, "perm_topic_read_calendar")) {
			return;
		}

		setHours();
		// The context is cast to Activity, so this tile must be built with an Activity context, as
		// etbDash does.
		calendarView = new AgendaCalendarView((Activity) context, hours);
		((FrameLayout) findViewById(R.id.etbDashAgendaListFrame))
				.addView(calendarView);
		resolver = context.getContentResolver();
		long millis = System.currentTimeMillis();
		time = new Time();
		time.set(millis);
		registerListeners();
		permissionsPrompt.setVisibility(View.GONE);
		// Registered for dimming only once the calendar is ready, so a tile still showing the
		// permission prompt is not dimmed by fadeOut.
		dash.loadAnimView(this);
		calendarReady = true;
	}

	/**
	 * Stops listening for calendar and time changes.
	 */
	@Override
	protected void onBindContent() {
		if (calendarReady) {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is why this runs only after setupCalendar succeeded.
			resolver.unregisterContentObserver(calendarObserver);
			context.unregisterReceiver(timeChangeReceiver);
		}
	}

	@Override
	public void refresh() {
		if (calendarReady) {
			// Reloads the list in place; refresh is used when etbDash reuses the cached tile, and
			// it registers the tile for dimming again.
			calendarView.onWindowFocusChanged(false);
			calendarView.reload(true);
			dash.loadAnimView(this);
		}
	}

	@Override
	public void onUnload() {
		if (calendarReady) {
			calendarView.release();
		}
	}

	private void setHours() {
		hours = 12;
	}

	private void registerListeners() {
		SharedPreferences aoSPPreferences = CalendarPreferenceActivity.getCalendarPreferences(context
				.getApplicationContext());
		// Holds the user preference for hiding declined events.
		boolean hideDeclined = aoSPPreferences.getBoolean(
				"preferences_hide_declined", false);

		calendarView.setHideDeclinedEvents(hideDeclined);
		// Positions the list at the time captured in setupCalendar.
		calendarView.goTo(time, true);
		calendarView.refreshList();
		calendarView.setDividerHeight(0);
		// Register for time, date and time zone changes so the agenda can be
		// reloaded.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		context.registerReceiver(timeChangeReceiver, filter);
		// Passing true also reports changes to any URI below the events URI.
		resolver.registerContentObserver(Calendar.Events.CONTENT_URI,
				true, calendarObserver);
	}

	private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_CHANGED)
					|| action.equals(Intent.ACTION_DATE_CHANGED)
					|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				calendarView.onWindowFocusChanged(false);
				calendarView.reload(true);
			}
		}
	};
	/**
	 * The Handler is created with the tile, so onChange runs on that thread's looper.
	 */
	private ContentObserver calendarObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			calendarView.onWindowFocusChanged(false);
			calendarView.reload(true);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
	};

	@Override
	public void refreshToNow() {
		// Unlike setup, this jumps to the current moment rather than the time captured when the
		// calendar was created.
		Time time = new Time();
		time.setToNow();
		calendarView.goTo(time, true);
	}

	@Override
	public void setTime(Time time, boolean force) {
		// The force flag is ignored and false is always passed to goTo.
		calendarView.goTo(time, false);
	}

	@Override
	public boolean getAllDay() {
		return false;
	}

	@Override
	public long getSelectedTime() {
		return calendarView.getSelectedTime();
	}

}
