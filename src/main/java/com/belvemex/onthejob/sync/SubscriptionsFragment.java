/*
 * Shows the devices on the user's account, read from the packed `sync_users_device_infos`
 * preference string, with counts of active phones against phones holding a valid subscription.
 * `onCreateView` binds the count rows and calls `setupList`, which fills the `devices` field and
 * attaches the adapter. `onResume` refreshes counts and list, then registers an application
 * callback that repeats both on the UI thread. Tapping a row opens an edit dialog; Done writes the
 * new name and blocked flag back into the same preference string, starts a sync and reloads. The
 * adapter always reads the current `devices` field, so replacing that list and notifying the
 * adapter is enough to redraw.
 */
package com.belvemex.onthejob.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.sync.shared.ServerConsts;
import com.belvemex.onthejob.sync.shared.ServerConsts.DeviceInfo;
import com.belvemex.onthejob.sync.shared.ServerConsts.DeviceInfo.DeviceStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class SubscriptionsFragment extends Fragment {

	/**
	 * Rebuilt as a new list by each `loadDevices` call; the adapter, click handler and empty-state
	 * check all index into whichever list is current.
	 */
	ArrayList<DeviceInfo> devices;

	private ListView deviceList;
	private LayoutInflater inflater;
	private etbSyncStatus activity;
	private DeviceListAdapter adapter;
	private boolean hasDevices;
	private ViewGroup rootView;
	private TextView currentCountText;
	private TextView validCountText;
	private ViewGroup diffContainer;
	private TextView diffLabel;
	private TextView diffText;
	private int defaultTextColor;
	private int redColor;
	private SQLiteDatabase database;
	private AlertDialog editDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		activity = (etbSyncStatus) super.getActivity();
		this.inflater = inflater;
		rootView = (ViewGroup) inflater.inflate(
				R.layout.etb_sync_status_subs_fragment, container, false);

        TextView header = (TextView) rootView.findViewById(R.id.header);
        header.setText("Subscriptions for my Account");

        activity.getIntent();

		deviceList = (ListView) rootView.findViewById(R.id.etbList);

		ViewGroup currentCountGroup = (ViewGroup) rootView.findViewById(R.id.etbSubsCount);
		TextView label = (TextView)currentCountGroup.findViewById(R.id.label);
		label.setText("My active phones:");
		currentCountText = (TextView)currentCountGroup.findViewById(R.id.text);
		ViewGroup validSubs = (ViewGroup) rootView.findViewById(R.id.etbSubsAccountCount);
		TextView validCountLabel = (TextView)validSubs.findViewById(R.id.label);
		validCountLabel.setText("Phones with valid subscription:");
		validCountText = (TextView)validSubs.findViewById(R.id.text);

		// The layout carries a third count row that this screen does not use, so it is hidden.
		rootView.findViewById(R.id.etbSubsPhoneCount).setVisibility(View.GONE);

		diffContainer = (ViewGroup) rootView.findViewById(R.id.etbSubsAccountDiff);
		diffLabel = (TextView)diffContainer.findViewById(R.id.label);
		diffText = (TextView)diffContainer.findViewById(R.id.text);
		defaultTextColor = diffText.getTextColors().getDefaultColor();
		// Used both for the shortfall number and for rows whose status is "No subscription".
		redColor = getResources().getColor(android.R.color.holo_red_dark);

		deviceList.setOnItemClickListener(itemClickListener);
		deviceList.setOnCreateContextMenuListener(this);
		database = JobQueries.getDatabase(activity);

		setupList();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateCounts();
		refreshList();

		registerSyncCallback();
	}

	/**
	 * Bound to the thread that constructs the fragment, so the work posted from the application
	 * callback runs there and may touch views.
	 */
	final android.os.Handler uiHandler = new android.os.Handler();

	private void registerSyncCallback()
	{
		// update counts and list on the UI thread when the application callback fires
		etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
			@Override
			public void onRelease() {
				// The application callback may fire off the UI thread, so the view updates are
				// posted rather than run inline; exceptions are printed so a failed refresh does
				// not propagate out of the posted task.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							updateCounts();
							refreshList();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		});
	}

	private void updateEmptyState()
	{
		// Only called from `setupList`, so it reflects the list as first loaded.
		hasDevices = devices.size() > 0;

		if (hasDevices)
		{
			deviceList.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
		}
		else
		{
			deviceList.setVisibility(View.GONE);
			rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
		}
	}

	private void updateCounts()
	{
		// The stored device list is combined with the locally available count to produce both
		// figures.
		int currentDeviceCount = SubscriptionsFragment2.getAvailableCount(activity);

		DeviceStats stats = DeviceInfo.getDeviceStats(
				SyncUtil.getPreferences(activity).getString("sync_users_device_infos", null), currentDeviceCount);

		currentCountText.setText(""+stats.currentDeviceCount);
		validCountText.setText(""+stats.withValidSubs);

		// For example, 3 current devices and 1 with a valid subscription give a diff of 2, showing
		// "Short by: 2" in red; a diff of 0 hides the row.
		int diff = stats.currentDeviceCount - stats.withValidSubs;

		diffContainer.setVisibility(diff == 0 ? View.GONE : View.VISIBLE);
		if (diff > 0)
		{
			diffLabel.setText("Short by:");
			diffText.setTextColor(redColor);
			diffText.setText(""+Math.abs(diff));
		}
	}

	private void setupList() {
		loadDevices();

		adapter = new DeviceListAdapter();
		deviceList.setAdapter(adapter);
		updateEmptyState();
	}

	private void loadDevices()
	{
		LinkedHashMap<String, DeviceInfo> deviceMap = DeviceInfo.getCurrentDeviceInfos(
				SyncUtil.getPreferences(activity).getString("sync_users_device_infos", null),
				SubscriptionsFragment2.getAvailableCount(activity));

		devices = new ArrayList<>();
		// A null map from the stored string leaves the list empty, which shows the empty header.
		if (deviceMap != null) devices.addAll(deviceMap.values());

		// Mark the entry for this phone
		String deviceName = SyncUtil.getDeviceName(activity);
		// Only the first matching entry is relabelled; the change is in memory only, because the
		// save path unpacks a fresh map keyed by `deviceId`.
		if (deviceName != null)
			for (DeviceInfo info : devices)
				if (deviceName.equals(info.deviceName))
				{
					info.deviceName = SyncUtil.getDeviceModelName() + " (This phone)";
					break;
				}

		// Sort unblocked first, then by display name
		Collections.sort(devices, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareDevices((DeviceInfo) o1, (DeviceInfo) o2);
			}

			public int compareDevices(DeviceInfo o1, DeviceInfo o2) {
				// The key puts the blocked flag first, so every unblocked device sorts ahead of
				// every blocked one. For example, unblocked "Tablet" gives "0:Tablet" and blocked
				// "Alpha" gives "1:Alpha", and "0:Tablet" sorts first. Within each group, the
				// user-entered name, or else the device name, is compared case-sensitively.
				String n1 = (o1.isBlocked ? "1" : "0") + ":" + (o1.UserEnteredName == null ? o1.deviceName : o1.UserEnteredName);
				String n2 = (o2.isBlocked ? "1" : "0") + ":" + (o2.UserEnteredName == null ? o2.deviceName : o2.UserEnteredName);
				return n1.compareTo(n2);
			}

		});
	}

	private void refreshList() {
		loadDevices();
		adapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onDeviceClicked(position);
		}
	};

	protected void onDeviceClicked(int position)
	{
		// `position` comes straight from the list view, so it indexes the same `devices` list the
		// adapter is showing.
		final DeviceInfo deviceInfo = devices.get(position);

		// The listener reads the `editDialog` field, which is assigned when this call returns. The
		// dialog is already shown by then, but buttons can only be pressed afterwards.
		editDialog = createEditDialog(activity, deviceInfo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Looked up before the button check because both Done and Cancel need its window
				// token to hide the keyboard.
				View dialogContent = editDialog.findViewById(R.id.text1);

				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					String newName = ((EditText)dialogContent).getText().toString();
					CheckBox checkBox = (CheckBox) editDialog.findViewById(R.id.etbDialogCheckbox);

					// A fresh copy of the stored map is edited and written back, so only the name
					// and blocked flag change for this device.
					LinkedHashMap<String, DeviceInfo> deviceMap = DeviceInfo.unpackDeviceInfos(
							SyncUtil.getPreferences(activity).getString("sync_users_device_infos", null));
					DeviceInfo infoUpdate = deviceMap.get(deviceInfo.deviceId);
					// An empty entry is stored as null, so sorting and the row display fall back
					// to the device name.
					infoUpdate.UserEnteredName = newName.length() == 0 ? null : newName;
					infoUpdate.isBlocked = checkBox.isChecked();

					// `commit` writes synchronously, so the new value is in preferences before the
					// sync below starts.
					SyncUtil.getPreferences(activity).edit().putString("sync_users_device_infos",
							DeviceInfo.packDeviceInfos(deviceMap))
							.commit();

					AppUtils.startSync(activity, true);

					updateCounts();
					refreshList();
					activity.openJobList();
				}

				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialogContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

	}

	public static final AlertDialog createEditDialog(Context context, DeviceInfo deviceInfo,
	                                                       DialogInterface.OnClickListener onClickListener)
	{
		// Both buttons share the caller's listener, which tells them apart by the `which`
		// argument.
		final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);

		alert.setTitle(deviceInfo.deviceName);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.etb_sync_status_phone_edit, null);

		alert.setView(header);

		alert.setPositiveButton("Done", onClickListener);
		alert.setNegativeButton("Cancel", onClickListener);

		// The dialog's views are looked up only after `show()`, once its content view has been
		// created.
		AlertDialog editDialog = alert.show();
		TextView nameText = ((TextView)editDialog.findViewById(R.id.text1));
		// A null user name leaves the field empty.
		nameText.setText(deviceInfo.UserEnteredName);
		CheckBox checkBox = (CheckBox) editDialog.findViewById(R.id.etbDialogCheckbox);
		checkBox.setChecked(deviceInfo.isBlocked);

		return editDialog;
	}

	public class DeviceListAdapter extends BaseAdapter {

		public Object getItem(int position) {
			ServerConsts.DeviceInfo deviceInfo = getDevice(position);
			return deviceInfo;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View thisSharedView;
			// A freshly inflated row gets its overflow menu made visible once; recycled rows keep
			// that setting.
			if (convertView == null) {
				thisSharedView = inflater.inflate(
					R.layout.etb_sync_status_list_item, parent, false);

				thisSharedView.findViewById(R.id.overflowContextMenu).setVisibility(View.VISIBLE);
			} else
				thisSharedView = convertView;

			ServerConsts.DeviceInfo info = devices.get(position);

			// The row's position is stored as its tag, and the tag is refreshed on every bind
			// because recycled views move between positions.
			thisSharedView.setTag(position);

			TextView nameText = (TextView)thisSharedView.findViewById(R.id.etbLine1Text);
			nameText.setText(info.UserEnteredName);
			// The first line is hidden when no user name is set, so the device name becomes the
			// top visible line.
			nameText.setVisibility(TextUtils.isEmpty(info.UserEnteredName) ? View.GONE : View.VISIBLE);

			TextView deviceNameText = (TextView)thisSharedView.findViewById(R.id.etbLine2Text);
			deviceNameText.setText(info.deviceName);

			long millis = info.dateLastAccessed;
			int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
			// For example, a device last used at a given moment shows "Last used: " followed by
			// the abbreviated weekday, date, year and time in the device locale.
			String dateStr = "Last used: " + DateUtils.formatDateTime(activity, millis, flags);

			TextView dateText = (TextView)thisSharedView.findViewById(R.id.etbLine3Text);
			dateText.setText(dateStr);

			TextView statusText = (TextView)thisSharedView.findViewById(R.id.etbLine4Text);
			// The colour is reset on every bind because a recycled view may still be red from an
			// earlier "No subscription" row.
			statusText.setTextColor(deviceNameText.getCurrentTextColor());
			// Blocked takes precedence over access being granted; only a device that is neither
			// blocked nor granted is shown in red.
			if (info.isBlocked)
				statusText.setText("Blocked");
			else if (info.isAccessGranted)
				statusText.setText("Subscription is active");
			else
			{
				statusText.setTextColor(redColor);
				statusText.setText("No subscription");
			}

			return thisSharedView;
		}

		public int getCount() {
			return devices.size();
		}

		public DeviceInfo getDevice(int position) {
			return devices.get(position);
		}
	}
}
