/*
 * Runs as a foreground service that follows the phone's call state. On ringing or off-hook it
 * shows a small overlay widget with cancel and open-app buttons, and on idle it hides the widget
 * now or after a delay. A call that goes from ringing straight to idle is recorded as missed. The
 * service stops itself when both phone preferences are off or permissions are missing. It also
 * stops when a 3-second check loop sees the phone idle with no widget on two checks in a row. The
 * listener, the runnables and the synchronized show/hide methods share widgetShowing, mCallState,
 * idleReady and hideScheduled.
 */
package com.belvemex.onthejob;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvemex.onthejob.items.etbContactActivity;
import com.belvemex.onthejob.permissions.Permissions;

public class etbPhoneService extends Service {
	/**
	 * Gates the debug and info log calls and the stack traces printed while adding the widget.
	 */
	private static boolean loggingEnabled = true;

	private Context context;

	private NotificationManager notificationManager = null;

	/**
	 * created guards the one-time setup in onCreate; listening makes sure the telephony listener
	 * is registered only once across repeated onStartCommand calls.
	 */
	private Boolean created = false;
	private Boolean listening = false;

	/**
	 * Holds the state before the current change, because it is updated only after the switch. This
	 * is what lets the IDLE case tell that the previous state was RINGING.
	 */
	private int mCallState = TelephonyManager.CALL_STATE_IDLE;

	private boolean widgetShowing = false;
	/**
	 * Set when a delayed hide is posted and cleared by showWidget, so a new call cancels a pending
	 * hide.
	 */
	private Boolean hideScheduled = false;

	// runs the periodic stop check and the delayed widget hide
	private Handler handler = new Handler();
	/**
	 * Set by one idle check and cleared by showWidget; stopping needs two consecutive idle checks,
	 * at least 3 seconds apart.
	 */
	private boolean idleReady = false;

	/**
	 * Carries no methods; binding clients only get a connection.
	 */
	public class PhoneServiceBinder extends Binder {
	}

	// This is the object that receives interactions from clients.
	private final IBinder binder = new PhoneServiceBinder();

	class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Preferences are read again on every call event, so turning off both settings stops
			// the service at the next state change.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showWidget = prefs.getBoolean("preferences_phone_show_widget", false);
			boolean showMissedCalls = prefs.getBoolean("preferences_phone_show_missed_calls", false);

			if (!showWidget && !showMissedCalls){
				stopSelf();
				return;
			}

			switch (state) {

				case TelephonyManager.CALL_STATE_IDLE: {
					if (loggingEnabled) Log.d("etbPhoneService", "PhoneStateListener (IDLE): mPhoneNumber: [" + phoneNumber + "]");

					if (widgetShowing){
						hideWidgetDelayed("IDLE");

					}

					// Recorded only for IDLE directly after RINGING. For example, RINGING then
					// OFFHOOK then IDLE finds OFFHOOK here and records nothing.
					if (showMissedCalls && mCallState == TelephonyManager.CALL_STATE_RINGING){
						etbMissedCalls.recordMissedCall(context, phoneNumber);
					}

					break;
				}

				case TelephonyManager.CALL_STATE_RINGING: {
					// Incoming numbers are captured only here; numbers from onStartCommand come
					// from the intent extra.
					phoneNumber = incomingNumber;
					if (loggingEnabled) Log.d("etbPhoneService", "PhoneStateListener (RINGING): mPhoneNumber: [" + phoneNumber + "]");
					if (showWidget) showWidget("RINGING");
					break;
				}

				case TelephonyManager.CALL_STATE_OFFHOOK: {
					if (loggingEnabled) Log.d("etbPhoneService", "PhoneStateListener (OFFHOOK): mPhoneNumber: [" + phoneNumber + "]");
					if (showWidget) showWidget("OFFHOOK");
					break;
				}
			}

			mCallState = state;
		}
	}

	private PhoneCallListener phoneStateListener;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showWidget = prefs.getBoolean("preferences_phone_show_widget", false);
		boolean showMissedCalls = prefs.getBoolean("preferences_phone_show_missed_calls", false);

		// The permission topic follows the widget setting first: widget on uses the widget topic,
		// otherwise the missed-calls topic is checked.
		if (!showWidget && !showMissedCalls){
			stopSelf();
			return;
		} else {
			String permReason = showWidget ? "perm_topic_phone_widget" : "perm_topic_missed_calls";
			boolean hasPermissions = Permissions.hasTopicPermissions(this, permReason);
			if (! hasPermissions){
				stopSelf();
				return;
			}
		}

		// Initialize only once.

		if (! created) {

			context = this;

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Has an effect only on API 26 and above; earlier releases run without a foreground
			// notification.
			startForegroundNotice(notificationManager, context);

			// Schedule a check in 3 seconds to see if we're still idle

			handler.postDelayed(stopCheckRunnable, 3000);

			created = true;

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// no need to add the startForegroundNotice because it's only called
		// when the service creates.  it's not called when you perform
		// additional start calls to an existing service by user.  

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showWidget = prefs.getBoolean("preferences_phone_show_widget", false);
		boolean showMissedCalls = prefs.getBoolean("preferences_phone_show_missed_calls", false);

		if (!showWidget && !showMissedCalls){
			stopSelf();
			return START_NOT_STICKY;
		} else {
			String permReason = showWidget ? "perm_topic_phone_widget" : "perm_topic_missed_calls";
			boolean hasPermissions = Permissions.hasTopicPermissions(this, permReason);
			if (! hasPermissions){
				stopSelf();
				return START_NOT_STICKY;
			}

		}

		// Registration happens here rather than in onCreate, after the same preference and
		// permission checks pass.
		if (!listening) {
			listening = true;
			phoneStateListener = new PhoneCallListener();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// if a number was included in the intent then store the number
		// for later use.  If it was not included in the intent the
		// variable should still have the number that was obtained
		// previously.

		if (intent != null) {
			// An intent carrying EXTRA_PHONE_NUMBER replaces the stored number; other intents keep
			// the number already held.
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (number != null) {
				phoneNumber = number;
				if (loggingEnabled) Log.d("etbPhoneService", "onStartCommand (OUTGOING): mPhoneNumber: [" + phoneNumber + "]");

			}
		}

		// Redeliver the intent if the service is restarted.

		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// Pending checks and delayed hides are removed so neither runs after the service is gone.
		handler.removeCallbacks(stopCheckRunnable);
		handler.removeCallbacks(hideRunnable);
		if (phoneStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Does nothing when no widget is showing.
		hideWidget("DESTROY");
		if (notificationManager != null) {
			try {
				// Uses the same id that startForeground was given.
				notificationManager.cancel(R.string.Service_started);
			} catch (Exception e) {
			}
		}
	}

	public void startForegroundNotice(NotificationManager notificationManager, Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence text = context.getText(R.string.Service_started);
			// The notification id is the resource id R.string.Service_started, on the "Other"
			// channel.
			startForeground(R.string.Service_started,
					new NotificationCompat.Builder(context, "Other")
							.setSmallIcon(R.drawable.tower_stat)  // the status icon
							.setContentTitle(context.getText(R.string.Service_label))
							.setContentText(text)
							.setTicker(text)  // the status text
							.setWhen(System.currentTimeMillis())  // the time stamp
							.build()
			);
		}
	}

	private View widgetView;
	private WindowManager windowManager;

	private String phoneNumber;


	/**
	 * Inflates the widget at 116 by 54 dp, placed 5 dp from the top-right corner. It tries
	 * TYPE_SYSTEM_ERROR, then TYPE_SYSTEM_ALERT, then TYPE_APPLICATION_OVERLAY, stopping at the
	 * first addView that succeeds. It returns true with the button handlers wired, or false after
	 * posting the warning toasts.
	 */
	private boolean addWidgetView() {


		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		widgetView = inflater.inflate(R.layout.etb_widget, null);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = AppUtils.dpToPx(context, 54);
		params.width = AppUtils.dpToPx(context, 116);
		// Keeps the screen on while the widget is shown, and the window takes no input focus.
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.windowAnimations = R.style.Animation_Widget;
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.setTitle("Widget");

		params.x = AppUtils.dpToPx(context, 5);
		params.y = AppUtils.dpToPx(context, 5);

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Try the overlay window types in turn until one of them is accepted.

		boolean hasErrors = false;

		try {
			if (loggingEnabled) Log.i("etbPhoneService","Use  WindowManager.LayoutParams.TYPE_SYSTEM_ERROR.  # [" + phoneNumber + "]");
			windowManager.addView(widgetView, params);
		} catch (Exception e){
			hasErrors = true;
			if (loggingEnabled) e.printStackTrace();
			try {
				// Removes any partly added view before the next type is tried; a removal failure
				// is ignored.
				windowManager.removeView(widgetView);
			} catch (Exception e2){
				// if it doesn't exist lets go on to the next method
			}
		}

		if (hasErrors){
			try {
				if (loggingEnabled) Log.i("etbPhoneService","Use  WindowManager.LayoutParams.TYPE_SYSTEM_ALERT.  # [" + phoneNumber + "]");
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				windowManager.addView(widgetView, params);
				hasErrors = false;
			} catch (Exception e){
				hasErrors = true;
				if (loggingEnabled) e.printStackTrace();

				try {
					windowManager.removeView(widgetView);
				} catch (Exception e2){
					// if it doesn't exist lets go on to the next method
				}
			}
		}

		if (hasErrors){
			try {
				if (loggingEnabled) Log.i("etbPhoneService","Use  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY.  # [" + phoneNumber + "]");
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				windowManager.addView(widgetView, params);
				hasErrors = false;
			} catch (Exception e){
				hasErrors = true;
				if (loggingEnabled) e.printStackTrace();
				try {
					windowManager.removeView(widgetView);
				} catch (Exception e2){
					// if it doesn't exist lets go on to the next method
				}
			}
		}

		if (hasErrors){
			// Posted through the service's handler so the toasts are made on the thread that
			// created it; three identical long toasts are queued.
			handler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(context, "4W message:\n\nThis device does not allow window overlays.\n\nPlease disable the Call Widget from 4W Settings.", Toast.LENGTH_LONG).show();
						Toast.makeText(context, "4W message:\n\nThis device does not allow window overlays.\n\nPlease disable the Call Widget from 4W Settings.", Toast.LENGTH_LONG).show();
						Toast.makeText(context, "4W message:\n\nThis device does not allow window overlays.\n\nPlease disable the Call Widget from 4W Settings.", Toast.LENGTH_LONG).show();
					} catch (Exception e){ }
				}
			});
			return false;

		} else {

			widgetView.findViewById(R.id.flyCancel).setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					hideWidget("Cancel Button");
				}
			});

			widgetView.findViewById(R.id.flyOpenApp).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// With a known number and contact-read permission, the number is looked up as
					// a contact with -1 as the default. A contact id above 0 is added as an extra.
					// If that contact is linked to a job, the intent is switched to editing in
					// etbContactActivity.
					Intent intent = AppUtils.getItemsStripIntent(context);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_INSERT);
					intent.putExtra("etb_extra_context", "etb_extra_context_phonecall");


					if (phoneNumber != null) {
						intent.putExtra("etb_extra_widget_number", phoneNumber);

						if (Permissions.hasTopicPermissions(context, "perm_topic_read_contacts")) {
							Long contactId = ContactSync.findContactByPhone(context, phoneNumber, Long.valueOf(-1L));

							if (contactId != null && contactId > 0) {
								intent.putExtra("etb_extra_contact_id", contactId);

								if (JobQueries.hasJobContact(context, contactId)) {
									intent.setClass(context, etbContactActivity.class);
									intent.setAction(Intent.ACTION_EDIT);
								}
							}
						}
					}

					startActivity(intent);
					// The widget is removed after the activity starts, so the same tap does not
					// leave the overlay on screen.
					hideWidget("Open App Button");
				}
			});

			return true;
		}
	}

	private synchronized void showWidget(String source) {
		if (loggingEnabled) Log.d("etbPhoneService", "setWidgetOn (" + source + "): mWidgetShowing: [" + widgetShowing + "]");

		// A call becoming active again resets both flags, which blocks the pending self-stop and
		// any delayed hide already posted.
		idleReady = false;
		hideScheduled = false;

		// Ringing followed by off-hook keeps the one widget; a failed add leaves widgetShowing
		// false, so the next call event tries again.
		if (!widgetShowing) {
			if (addWidgetView()) widgetShowing = true;
		}
	}

	private Runnable stopCheckRunnable = new Runnable() {
		@Override
		public void run() {

			// Stops only on the second consecutive idle check. For example, at a call's end the
			// first check sets idleReady, and the check 3 seconds later stops the service.
			if (!widgetShowing && mCallState == TelephonyManager.CALL_STATE_IDLE && idleReady) {
				handler.removeCallbacks(stopCheckRunnable);
				if (phoneStateListener != null) {
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				}
				stopSelf();
				if (loggingEnabled) Log.d("etbPhoneService", "Service has been stopped.");
			} else {
				if (!widgetShowing && mCallState == TelephonyManager.CALL_STATE_IDLE) idleReady = true;
				handler.postDelayed(stopCheckRunnable, 3000);
			}
		}
	};

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// If showWidget ran after this hide was posted, hideScheduled is false and the widget
			// stays up.
			if (hideScheduled) {
				handler.removeCallbacks(hideRunnable);
				hideWidget("DELAYED OFF");
			}
		}
	};

	private synchronized void hideWidget(String source) {

		if (loggingEnabled) Log.d("etbPhoneService", "setWidgetOff (" + source + "): mWidgetShowing: [" + widgetShowing + "]");

		if (widgetShowing) {
			try {
				// A removal failure is only logged, and widgetShowing is cleared anyway so later
				// shows add a fresh view.
				windowManager.removeView(widgetView);
			} catch (Exception e) {
				Log.e("etbPhoneService", "setWidgetOff (" + source + "): e.getMessage(): [" + e.getMessage() + "]");
			}

			widgetShowing = false;
		}
	}

	private synchronized void hideWidgetDelayed(String source) {
		if (loggingEnabled) Log.d("etbPhoneService", "setWidgetOffDelayed (" + source + "): mWidgetShowing: [" + widgetShowing + "]");

		if (widgetShowing) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The setting is stored as a string: "0" hides now, "1" after 6 seconds and "2" after
			// 12 seconds. Any other integer leaves the widget showing.
			String p = prefs.getString("preferences_hide_widget_after_call", "0");
			switch (Integer.valueOf(p)) {
				case 0:
					hideWidget(source);
					break;
				case 1:
					hideScheduled = true;
					handler.postDelayed(hideRunnable, 6000);
					break;
				case 2:
					hideScheduled = true;
					handler.postDelayed(hideRunnable, 12000);
					break;
			}
		}
	}
}
