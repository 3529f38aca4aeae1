/*
 * Shows one chat group's name and members from its tbtChatGroups row, and lets group admins rename
 * the group, add members through a picker dialog, remove members and grant or revoke admin rights.
 * Members and admins are stored as email strings joined with "-". Each edit reads the current row,
 * rebuilds the joined strings, writes them through ChatDataStore, starts a chat-send sync action
 * and then reloads the member list. The shared members list is rebuilt on every refresh, and click
 * positions and menu ids index into it. A rename is saved on Done or on back press.
 */
package com.belvemex.onthejob.sync.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.etbSyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EtbChatGroupInfo extends BaseActivity
{
	private static String TAG = "EtbChatGroupInfo";

	private Context context;
	private LayoutInflater inflater;
	private SQLiteDatabase database = null;

	static final String[] NO_STRINGS = new String[0];
	static final int[] NO_INTS = new int[0];

	private EditText groupNameEdit;
	private TextView groupNameView;
	private ListView memberList;
	private Button doneButton;

	private Long	partyId = 0L;
	private String	groupName;
	private String	currentEmail;
	/**
	 * Both flags are set once in onCreate; admin changes made on this screen do not update them.
	 */
	private boolean isMember = false;
	private boolean isAdmin = false;
	private EtbChatGroupInfo.MemberAdapter memberAdapter;
	
	/**
	 * Rows shown by the adapter, rebuilt by loadMembers. Row positions from clicks and menu
	 * actions index into this list, so it must match what the adapter last displayed.
	 */
	ArrayList<MemberItem> members = new ArrayList<MemberItem>();

	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.etb_chat_group_info);

		Intent intent = getIntent();
		partyId = intent.getLongExtra("etb_extra_chat_party_id", 0);
		database = JobQueries.getDatabase(context);

		// If no group row exists, the cursor is closed and the activity finishes before any view
		// is bound; finish() inside onCreate makes the framework skip onResume, so refreshView
		// never runs with a null adapter.
		Cursor cursor = JobQueries.queryById(database, "tbtChatGroups", partyId);
		String myEmail;
		if (cursor.moveToFirst()) {
			groupName = cursor.getString(cursor.getColumnIndexOrThrow("tbcgName"));
			String members = cursor.getString(cursor.getColumnIndexOrThrow("tbcgMembers"));
			String admins = cursor.getString(cursor.getColumnIndexOrThrow("tbcgAdmins"));
			SharedPreferences prefs = SyncUtil.getPreferences(context);
			myEmail = prefs.getString("sync_account_name", null);
			// Membership and admin rights are judged by whole entries of the joined lists.
			isMember = ChatUtils.containsEntry(myEmail, members);
			isAdmin  = ChatUtils.containsEntry(myEmail, admins);
		} else {
			cursor.close();
			finish();
			return;
		}
		cursor.close();

		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle("Chat Group Info");

		View v = findViewById(R.id.fab_add);
		// Only admins see the add button, which opens the contact picker.
		v.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
		v.setOnClickListener(addClickListener);

		// Keeps the keyboard hidden on entry even though the name field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		groupNameEdit = (EditText) findViewById(R.id.groupName);
		groupNameView = (TextView) findViewById(R.id.groupNameReadOnly);
		memberList		= (ListView) findViewById(android.R.id.list);
		doneButton = (Button) findViewById(R.id.btnDone);

		memberList.setOnItemClickListener(itemClickListener);
		doneButton.setOnClickListener(doneClickListener);

		if (isAdmin) {
			groupNameEdit.setVisibility(View.VISIBLE);
			groupNameEdit.setText(groupName);
			groupNameView.setVisibility(View.GONE);
		} else {
			groupNameView.setVisibility(View.VISIBLE);
			groupNameView.setText(groupName);
			groupNameEdit.setVisibility(View.GONE);
		}

		// Without Cancel, Done and back are the only exits, and both call saveGroupName.
		findViewById(R.id.btnCancel).setVisibility(View.GONE);

		currentEmail = SyncUtil.getSyncAccountName(context);
		memberAdapter = new MemberAdapter();
		memberList.setAdapter(memberAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshView();
	}

	@Override
	public void onBackPressed()
	{
		// The name is saved before leaving; an empty name only shows a toast, and back still
		// proceeds.
		saveGroupName();
		super.onBackPressed();
	}

	private void refreshView()
	{
		loadMembers();
		memberAdapter.notifyDataSetChanged();
	}

	private void loadMembers() {
		// Cleared first, so a missing row leaves an empty list rather than stale rows.
		members.clear();
		Cursor cursor = JobQueries.queryById(database, "tbtChatGroups", partyId);
		if (cursor.moveToFirst()) {
			List<String> listMembers;
			String members = cursor.getString(cursor.getColumnIndexOrThrow("tbcgMembers"));
			if (members != null) {
				listMembers = new ArrayList<String>();
				listMembers.addAll(Arrays.asList(members.split("-")));
			} else {
				listMembers = new ArrayList<String>();
			}
			// the current user is listed last
			if (listMembers.contains(currentEmail)) {
				// remove drops only the first matching entry before the email is appended at the
				// end.
				listMembers.remove(currentEmail);
				listMembers.add(currentEmail);
			}

			String admins = cursor.getString(cursor.getColumnIndexOrThrow("tbcgAdmins"));
			List<String> listAdmins = (admins != null) ? Arrays.asList(admins.split("-")) : new ArrayList<String>();
			for (String email : listMembers) {
				this.members.add(new MemberItem(email, listAdmins.contains(email)));
			}
		}
		cursor.close();
	}

	/*
	 * Data Adapter
	 */
	private static class MemberItem
	{
		/**
		 * name starts null and is filled and cached by the first getView call for this item.
		 */
		public String email;
		public boolean admin;
		public String name;

		public MemberItem(String email, boolean admin)
		{
			this.email = email;
			this.admin = admin;
		}
	}

	protected class MemberAdapter extends BaseAdapter
	{

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.etb_chat_group_info_item, parent, false);
			} else {
				view = convertView;
			}

			MemberItem member = (MemberItem) getItem(position);
			view.setTag(R.id.party_email, member.email);

			// The display name is looked up once per item; loadMembers builds new items on each
			// refresh, so the lookup runs again after every refresh.
			if (member.name == null) {
				if (member.email.equals(currentEmail)) {
					member.name = "You";
				} else {
					member.name = ChatUtils.getContactDisplayName(context, member.email);
				}
			}

			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(member.name);

 			// Visibility is set in both cases because recycled row views keep their previous
 			// state.
 			int show_admin = member.admin ? View.VISIBLE : View.GONE;
 			view.findViewById(R.id.is_admin_text).setVisibility(show_admin);

			return view;
		}

		public int getCount()
		{
			return members.size();
		}

		public Object getItem(int position)
		{
			return members.get(position);
		}

		public long getItemId(int position)
		{
			// The id is the row position, which the member menu passes back as its key.
			return position;
		}
	}


	private void showContactPicker() {
		// Current members are read from the database rather than from the in-memory rows, so the
		// picker gets the stored order.
		String groupMembersValue = JobQueries.queryStringById(database, "tbtChatGroups", "tbcgMembers", partyId);
		List<String> groupMembers;
		if (groupMembersValue == null) {
			groupMembers = new ArrayList<String>();
		} else  {
			groupMembers = Arrays.asList(groupMembersValue.split("-"));
		}

		ChatGroupPickerDialog dialog = new ChatGroupPickerDialog(context, false, SchemaConstants.ContactKind.GROUP, groupName, groupMembers, new ChatGroupPickerDialog.MembersSelectedListener() {

			@Override public void onMembersSelected(ChatGroupPickerDialog.GroupSelection groupSelection)
			{
				applyContactSelection(groupSelection);
			}
		});
		dialog.show();

	}


	/**
	 * Rebuilds both joined lists from a picker selection. The user's account comes first, then the
	 * selected emails, with blank and duplicate entries dropped. If the result matches the old
	 * members ignoring order, nothing is written or synced. Example: members "me-a-b", admins
	 * "me-a", selection [a, c] gives members "me-a-c" and admins "me-a"; b gets a left event and c
	 * a joined event.
	 */
	private void applyContactSelection(ChatGroupPickerDialog.GroupSelection groupSelection)
	{
		Log.e(TAG, "OnContactsSelected(): whoEmailList: " + groupSelection.memberEmails);

		SharedPreferences prefs = SyncUtil.getPreferences(context);
		String accountName = prefs.getString("sync_account_name", null);

		Cursor c = JobQueries.queryById(database, "tbtChatGroups", partyId);
		// On a fresh cursor moveToNext moves to the first row, exactly as moveToFirst would.
		if (!c.moveToNext()) {
			c.close();
			String msg = "Group record not found while updating members";
			Log.e(TAG, msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			return;
		}
		String members = c.getString(c.getColumnIndexOrThrow("tbcgMembers"));
		String admins = c.getString(c.getColumnIndexOrThrow("tbcgAdmins"));
		c.close();

		// A null members column gives an empty old list, as in loadMembers.
		List<String> list_old_members = (members != null) ? Arrays.asList(members.split("-")) : new ArrayList<String>();
		boolean groupMembersChanged;
		ArrayList<String> list_new_members = new ArrayList<String>();

		// The account is added whatever the selection holds, so this path keeps the current user a
		// member.
		list_new_members.add(accountName);
		for (String email : groupSelection.memberEmails) {
			// trim is used only for the blank test; the email is stored as given.
			if (email != null && email.trim().length() > 0) {
				if (!list_new_members.contains(email)) {
					list_new_members.add(email);
				}
			}
		}
		// Comparison ignores order, so a selection that only reorders members counts as no change.
		groupMembersChanged = !AppUtils.listsEqualIgnoreOrder(list_old_members, list_new_members);

		if (!groupMembersChanged) return;

		ArrayList<String> list_new_admins = new ArrayList<String>();

		if (groupMembersChanged) {
			list_new_admins.add(accountName);
			// An old admin stays an admin only if they are still in the selection; the current
			// account is always re-added first.
			List<String> list_old_admins = Arrays.asList(admins.split("-"));
			for (String email : list_old_admins) {
				if (groupSelection.memberEmails.contains(email) && !list_new_admins.contains(email)) {
					list_new_admins.add(email);
				}
			}
		}

		String new_group_members = groupMembersChanged ? TextUtils.join("-", list_new_members) : members;
		String new_group_admins = groupMembersChanged ? TextUtils.join("-", list_new_admins) : admins;

		// Members and admins are written together in one call.
		ChatDataStore.updateChatGroupMembersAndAdmins(context, partyId, new_group_members, new_group_admins);

		//insert group event if needed
		if (groupMembersChanged) {
			for (String email : list_old_members) {
				if (!list_new_members.contains(email)) {
					// event type 4: member left the group
					ChatDataStore.insertChatEvent(context, 4, SchemaConstants.ListKind.GROUP, partyId, email);
				}
			}
			for (String email : list_new_members) {
				if (!list_old_members.contains(email)) {
					// event type 3: member joined the group
					ChatDataStore.insertChatEvent(context, 3, SchemaConstants.ListKind.GROUP, partyId, email);
				}
			}
		}

		// send group members update
		etbSyncService.startSyncAction(context, "etb_extra_sync_action_chat_send");

		// Reloads rows from the database so the list shows the stored result.
		refreshView();
	}




	/**
	 * position is the row index passed by the member menu. The member is removed from the stored
	 * list and the result is sent through applyContactSelection, so the same diff, join and leave
	 * events and sync apply.
	 */
	private void removeMember(long position)
	{
		MemberItem member = members.get((int)position);
		String membersValue = JobQueries.queryStringById(database, "tbtChatGroups", "tbcgMembers", partyId);
		List<String> listMembers;
		if (membersValue == null) {
			listMembers = new ArrayList<String>();
		} else  {
			listMembers = Arrays.asList(membersValue.split("-"));
		}
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and remove
		// on it would throw UnsupportedOperationException.
		ArrayList<String> undoListMembers = new ArrayList<String>(listMembers);

		// If the email is no longer stored, nothing is written.
		if (undoListMembers.contains(member.email)) {
			undoListMembers.remove(member.email);
			ChatGroupPickerDialog.GroupSelection groupSelection = new ChatGroupPickerDialog.GroupSelection(SchemaConstants.ContactKind.GROUP, groupName, undoListMembers);
			applyContactSelection(groupSelection);
		}

	}


	/**
	 * Flips the row's admin status in the stored admin list and writes it only if the list size
	 * changed. Example: [me, a] toggling a (shown as admin) becomes [me], so its size goes from 2
	 * to 1 and "me" is saved and synced.
	 */
	private void toggleAdmin(long position)
	{
		MemberItem member = members.get((int)position);
		List<String> admins = ChatDataStore.getChatGroupAdmins(context, partyId);
		int previous_size = admins.size();

		if (member.admin && admins.contains(member.email)) {
			// Loops until remove returns false, so every duplicate entry of the email is dropped.
			while (admins.remove(member.email)) {}
		} else {
			if (!admins.contains(member.email)) {
				admins.add(member.email);
			}
		}

		if (previous_size != admins.size()) {
			String newAdminsValue = TextUtils.join("-", admins);
			ChatDataStore.updateChatGroupAdmins(context, partyId, newAdminsValue);
			etbSyncService.startSyncAction(context, "etb_extra_sync_action_chat_send");
		}


		// Refreshes even when nothing changed so the row reflects stored state.
		refreshView();
	}




	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// the current user's own row (last) is not clickable
			if (position < members.size() - (isMember ? 1 : 0)) {
				if (isAdmin) {
					showMemberMenu(position);
				} else {
					AppUtils.showMessageDialog(context, "Member Status", "Group admins only can manage a member status", null);
				}
			}
		}
	};

	private void showMemberMenu(int position)
	{
		// create popup menu
		ContextMenu2 menu = new ContextMenu2(context, menuListener);
		MemberItem member = members.get(position);
		menu.setTitle(member.name);
		menu.setFirstId(position);
		// The label follows the cached admin flag of the row as last loaded.
		if (member.admin) {
			menu.addItem(MENU_TOGGLE_ADMIN, 0, "Dismiss as group admin", R.drawable.group_key);
		} else {
			menu.addItem(MENU_TOGGLE_ADMIN, 0, "Make group admin", R.drawable.group_key);
		}
		menu.addItem(MENU_REMOVE_MEMBER, 0, "Remove from group", R.drawable.user_delete);
		menu.show();
	}

	ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected (Context context, int actionId, long id, long key, long extra, String extraStr) {
			// The listener's id argument is passed as handleMenuAction's key, which toggleAdmin
			// and removeMember treat as a row position in members.
			handleMenuAction(actionId, id, key, extra, extraStr);
		}
	};

	private static final int MENU_TOGGLE_ADMIN = 11001;
	private static final int MENU_REMOVE_MEMBER = 11002;

	/**
	 * Returns true for the two member actions and false for any other action id.
	 */
	public boolean handleMenuAction(int action, long key, long extra, long keyboard, String extraStr)
	{
		switch (action) {
			case MENU_TOGGLE_ADMIN:
				toggleAdmin(key);
				return true;
			case MENU_REMOVE_MEMBER:
				removeMember(key);
				return true;
		}
		return false;
	}

	/*
	 * Click Listeners
	 */

	View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showContactPicker();
		}
	};

	View.OnClickListener doneClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			saveGroupName();
			finish();
		}
	};

	/**
	 * Only admins can rename. The trimmed text is compared with groupName, which is not updated
	 * after a rename, so the comparison is always against the name loaded in onCreate.
	 */
	private void saveGroupName()
	{
		if (isAdmin) {
			String newGroupName = groupNameEdit.getText().toString().trim();
			if (newGroupName.length() == 0) {
				Toast.makeText(context, "Group name is missing: Not saved.", Toast.LENGTH_LONG).show();
				return;
			}
			if (!TextUtils.equals(groupName, newGroupName)) {
				ChatDataStore.renameChatGroup(context, partyId, newGroupName);
				// Sync starts only when the name actually changed.
				etbSyncService.startSyncAction(context, "etb_extra_sync_action_chat_send");
			}
		}
	}
}
