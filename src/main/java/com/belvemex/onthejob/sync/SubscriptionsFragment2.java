/*
 * Shows how the sync account's subscriptions are split: valid ones, those assigned to other
 * accounts, those used by this account's devices, and the surplus or shortfall, plus a list of the
 * accounts holding them. Every figure is parsed from sync preference strings split on ServerConsts
 * separators, and list entries are also matched by email against the local contact-setup table.
 * onCreateView binds the views and builds the adapter, onResume reads the account name and
 * refreshes counts and list, and a shutdown callback repeats that refresh through the handler. The
 * static count helpers let other code compute availability without this fragment.
 */
package com.belvemex.onthejob.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.Locale;

public class SubscriptionsFragment2 extends Fragment {
	private etbSyncStatus activity;
	private ViewGroup rootView;

	private LayoutInflater inflater;

	private ListView subsList;
	private SubscriptionAdapter adapter;
	private TextView subsCountText;
	private TextView accountCountText;
	private TextView phoneCountText;
	private ViewGroup subsAccountDiffLayout;
	private TextView diffLabel;
	private TextView diffText;
	private int defaultTextColor;
	private int shortTextColor;

	/**
	 * Backing list for the adapter; it is cleared and refilled in place, so the adapter always
	 * reads the current contents.
	 */
	private ArrayList<SubscriptionEntry> supscriptions = new ArrayList<>();
	private boolean hasSubscriptions;
	private SQLiteDatabase db;
	private String accountName;

	/**
	 * Bound to the thread that creates the fragment; the shutdown callback posts its refresh here
	 * so view updates run on that thread.
	 */
	final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 // This fragment contributes to the options menu.
		 setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be etbSyncStatus, whose openJobItemList the click
		// handler calls.
		activity = (etbSyncStatus) super.getActivity();
		this.inflater = inflater;

		rootView = (ViewGroup) inflater.inflate(R.layout.etb_sync_status_subs_fragment, container, false);
	    activity.getIntent();

		// list items
		subsList = (ListView) rootView.findViewById(R.id.etbList);

		TextView headerText = (TextView) rootView.findViewById(R.id.header);
		headerText.setText("Subscriptions Assigned to Others");

		// Subscriptions count
		ViewGroup group = (ViewGroup) rootView.findViewById(R.id.etbSubsCount);
		TextView labelText = (TextView) group.findViewById(R.id.label);
		labelText.setText("Total valid subscriptions:");
		subsCountText = (TextView) group.findViewById(R.id.text);

		// Account subscriptions count
		group = (ViewGroup) rootView.findViewById(R.id.etbSubsAccountCount);
		labelText = (TextView) group.findViewById(R.id.label);
		labelText.setText("Assigned to other accounts:");
		accountCountText = (TextView) group.findViewById(R.id.text);

		// Subscriptions used by my account
		group = (ViewGroup) rootView.findViewById(R.id.etbSubsPhoneCount);
		labelText = (TextView) group.findViewById(R.id.label);
		labelText.setText("Used by my account:");
		phoneCountText = (TextView) group.findViewById(R.id.text);

		// Subscriptions diff count
		subsAccountDiffLayout = (ViewGroup) rootView.findViewById(R.id.etbSubsAccountDiff);

		diffLabel = (TextView) subsAccountDiffLayout.findViewById(R.id.label);
		diffText = (TextView) subsAccountDiffLayout.findViewById(R.id.text);
		// Kept so the diff text can go back to its normal color after a shortfall turned it red.
		defaultTextColor = diffText.getTextColors().getDefaultColor();
		shortTextColor =  getResources().getColor(android.R.color.holo_red_dark);

		subsList.setOnItemClickListener(itemClickListener);
		subsList.setOnCreateContextMenuListener(this);
		db = JobQueries.getDatabase(activity);

		// This first load runs before onResume sets accountName, so the own account is not
		// recognised yet; the reload in onResume relabels that row.
		setupList();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		accountName = SyncUtil.getPreferences(activity).getString("sync_account_name", null);
		refreshCounts();
		reloadList();
		registerSyncListener();
	}


	private void registerSyncListener() {
		// Registered on every resume; the refresh is posted to the handler rather than run in the
		// callback, and any exception is printed instead of propagated.
		etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
			@Override
			public void onRelease() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try  {
							refreshCounts();
							reloadList();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}


	private void updateEmptyState() {
		hasSubscriptions = supscriptions.size() > 0;

		if (hasSubscriptions) {
			subsList.setVisibility(ListView.VISIBLE);
			rootView.findViewById(R.id.jobEmptyHeader).setVisibility(ListView.GONE);
		}
		else {
			subsList.setVisibility(ListView.GONE);
			rootView.findViewById(R.id.jobEmptyHeader).setVisibility(ListView.VISIBLE);
		}
	}

	/**
	 * Example: 5 valid and 2 assigned to others leave 3; if device stats report 4 devices with
	 * valid subscriptions, the diff is -1 and the text shows "Short by: 1" in red. The device
	 * count is floored at 1, so this account always counts as using one.
	 */
	public void refreshCounts() {
		int validCount = getValidSubsCount(activity);

		subsCountText.setText("" + validCount);

		int accountCount = getAccountSubsCount(activity);

		accountCountText.setText("" + accountCount);

		SharedPreferences  prefs = SyncUtil.getPreferences(activity);
		String deviceInfos = prefs.getString("sync_users_device_infos", null);
		int count = validCount - accountCount;
		int phoneCount = Math.max(1, ServerConsts.DeviceInfo.getDeviceStats(deviceInfos, count).withValidSubs);

		phoneCountText.setText("" + phoneCount);

		int diff = count - phoneCount;

		if (diff >= 0) {
			diffLabel.setText("Available:");
			diffText.setTextColor(defaultTextColor);
		}
		else {
			diff = Math.abs(diff);

			diffLabel.setText("Short by:");
			diffText.setTextColor(shortTextColor);
		}

		diffText.setText("" + diff);
	}

	/**
	 * Counts only the leading run of entries whose time is still in the future: for [future,
	 * future, past, future] the result is 2. No stored string gives 0, and a non-numeric entry
	 * throws NumberFormatException.
	 */
	public static int getValidSubsCount(Context context) {
		// check subscription valid tos list
		long now = System.currentTimeMillis();
		SharedPreferences  prefs = SyncUtil.getPreferences(context);
		String validTos = prefs.getString("sync_users_subs_valid_tos", null);
		int validCount = 0;

		if (validTos != null) {
			String[] valids = validTos.split(ServerConsts.SEPARATOR2);

			for (; validCount < valids.length; ++validCount) {
				if (Long.valueOf(valids[validCount]) <= now) {
					break;
				}
			}
		}
		return validCount;
	}

	private static int getAccountSubsCount(Context context) {
		SharedPreferences  prefs = SyncUtil.getPreferences(context);
		String accounts = prefs.getString("sync_users_subs_accounts", null);
		// Each separated entry counts as one assignment; no stored string gives 0.
		return accounts == null ? 0 : accounts.split(ServerConsts.SEPARATOR2).length;
	}

	/**
	 * Returns 0 when nothing is valid, otherwise at least 1: 3 valid with 5 assigned gives 1, 4
	 * valid with 1 assigned gives 3.
	 */
	public static int getAvailableCount(Context context) {
		int validCount = getValidSubsCount(context);
		int accountCount = getAccountSubsCount(context);

		if (validCount < 1) {
			return 0;
		}

		int count = validCount - accountCount;

		if (count < 1) {
			return 1;
		}

		return count;
	}

	private void setupList() {
		loadSubscriptions();
        adapter = new SubscriptionAdapter();
        subsList.setAdapter(adapter);
		updateEmptyState();
	}

	private void loadSubscriptions() {
		SharedPreferences prefs = SyncUtil.getPreferences(activity);
		// Each entry holds email, valid-to millis and a flag as SEPARATOR1 fields; only entries
		// flagged "1" are listed, and an entry with fewer than three fields throws.
		String locStr = prefs.getString("sync_users_subs_accounts_valid_tos", null);

		supscriptions.clear();

		if (locStr != null) {
			String[] locs = locStr.split(ServerConsts.SEPARATOR2);

			for (int i = 0; i < locs.length; ++i) {
				String[] tk = locs[i].split(ServerConsts.SEPARATOR1);

				if ("1".equals(tk[2])) {
					SubscriptionEntry loc = new SubscriptionEntry();

					loc.email = tk[0];
					loc.validTo = Long.valueOf(tk[1]);

					// The own account gets contactId -1, which the click handler treats as the
					// account row.
					if (tk[0].equals(accountName)) {
						// This is account
						loc.contactId = -1;
						loc.label = "My account";
					}
					else {
						loc.label = tk[0];

						// Finds a contact setup without a sync owner whose email matches
						// case-insensitively, both sides lower-cased; on a match its id and
						// contact display name replace the email label, otherwise contactId stays
						// 0.
						Cursor c = db.rawQuery("SELECT tbtSyncContactSetup._id AS ss_id, tbtContacts.tbcnAndroidDisplayName AS contactName " +
								"FROM tbtSyncContactSetup " +
								"LEFT JOIN tbtContacts ON tbtContacts._id = tbtSyncContactSetup.tbssContactId " +
								"WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) = 0 " +
								" AND  lower(tbssContactEmail)=?", new String[] { loc.email.toLowerCase(Locale.ENGLISH) });

						if (c.moveToFirst()) {
							loc.contactId = c.getLong(c.getColumnIndexOrThrow("ss_id"));
							loc.label = c.getString(c.getColumnIndexOrThrow("contactName"));
						}

						// Closed whether or not a row matched.
						c.close();
					}

					supscriptions.add(loc);
				}
			}
		}
	}



	private void reloadList() {
		loadSubscriptions();
		// Needs the adapter built by setupList, so this must follow onCreateView.
		adapter.notifyDataSetChanged();
	}

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The tag is the entry's contactId, set in getView: negative is the own account, 0 is
			// an email with no matching setup, positive is a contact-setup id.
			long contactId = (Long) view.getTag();

			if (contactId < 0) {
				// This is account
				if (activity.openJobItemList()) {
					return;
				}
				else {
					// Launch account setup
					Intent myIntent = new Intent(activity, etbSyncSetup.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					AppUtils.launchActivityForResult(activity, myIntent, 0);
				}
			}
			else if (contactId == 0) {
				Toast.makeText(activity, "Sync account cannot be found.\nYou can add this connection now.", Toast.LENGTH_SHORT).show();
			}
			else {
				// Open the contact's sync setup
				Intent myIntent = new Intent(activity, etbSyncWho.class);
				myIntent.putExtra("etb_extra_sync_contact_setup_id", contactId);

				AppUtils.launchActivityForResult(activity, myIntent, 0);
			}
		}
    };

    public class SubscriptionAdapter extends BaseAdapter {
		public Object getItem(int pos) {
			return getSubscription(pos);
		}

        public int getCount() {
        	return supscriptions.size();
        }

		public SubscriptionEntry getSubscription(int pos) {
           	return supscriptions.get(pos);
		}

		public long getItemId(int pos) {
			// Positions serve as ids, so an id can point at a different entry after a reload.
			return pos;
		}

		public View getView(int pos, View v, ViewGroup parent) {
		    View layout;

		    if (v == null) {
		    	layout = inflater.inflate(R.layout.etb_sync_status_list_item, parent, false);
				// Hidden only when a row is inflated; recycled rows stay hidden because nothing
				// makes this line visible again.
				layout.findViewById(R.id.etbLine4Text).setVisibility(TextView.GONE);
		    }
		    else
		    	// reuse the recycled row layout
		    	layout = v;

		    SubscriptionEntry location = supscriptions.get(pos);

			// The click listener reads this tag, so it must be reset on recycled rows too.
			layout.setTag(location.contactId);

			TextView text = (TextView) layout.findViewById(R.id.etbLine1Text);
			text.setText(location.label);

			text = (TextView) layout.findViewById(R.id.etbLine2Text);
			text.setText(location.email);

			text = (TextView) layout.findViewById(R.id.etbLine3Text);
			boolean showValidDate = false;

			// This value and 0 get fixed messages; any other time shows its date, worded "expires"
			// when it is after now and "expired" otherwise.
			if (location.validTo == 9999999999999L) {
				text.setText("Subscription is active");
			}
			else if (location.validTo == 0) {
				text.setText("No subscriptions available to hand out");
			}
			else {
				showValidDate = location.validTo > System.currentTimeMillis();
				text.setText("Subscription expire" + (showValidDate ? "s":"d") + " on " + DateUtils.formatDateTime(activity, location.validTo, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));
			}

			return layout;
		}
    }

	/**
	 * One listed subscription holder; contactId follows the same -1, 0 or positive rule the click
	 * handler uses.
	 */
	private static class SubscriptionEntry {
		long contactId;
		String label;
		String email;
		long validTo;
	}
}
