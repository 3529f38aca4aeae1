/*
 * A full-screen dialog that lists contacts from the local database and lets the user pick one
 * (single mode) or several (group mode) email addresses, then hands them, the group name and the
 * party type to a listener. The constructor inflates the layout, wires the click listeners, runs
 * the contact query and attaches the adapter only when rows come back. Row clicks edit
 * selectedEmails. Done checks its inputs only when editing a group, then dismisses and calls the
 * listener. Emails passed in are locked: clicks on their rows are ignored and their checkmarks are
 * disabled. onStop closes the cursor, so the adapter can't be used after the dialog stops.
 */
package com.belvemex.onthejob.sync.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.ThemedDialog;
import com.belvemex.onthejob.schema.SchemaConstants.ContactKind;
import com.belvemex.onthejob.sync.SyncStatusFragment;
import com.belvemex.onthejob.sync.etbSyncWho;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupPickerDialog extends ThemedDialog {

    private ContactCursorAdapter adapter;
    private Cursor cursor;

    private ListView memberList;
    private EditText groupNameInput;
    private Button doneButton;
    private Button cancelButton;

    /**
     * Passed to SimpleCursorAdapter as its from and to mappings, so the base class binds no
     * columns and bindView fills every row view by hand.
     */
    final static String[] emptyStrings = {};
    final static int[] emptyInts = {};

    /**
     * The context the dialog was built with, used for toasts, for the adapter and for starting the
     * add-connections activity.
     */
    private Context context6;

    /**
     * Only when this and isGroup are both true is the group name field shown and are the Done
     * checks run.
     */
    private boolean editing = false;
    private boolean isGroup;
    private ContactKind partyType;
    private SQLiteDatabase database = null;

    /**
     * May be null, in which case Done only dismisses the dialog.
     */
    private MembersSelectedListener listener = null;
    public interface MembersSelectedListener {
        void onMembersSelected(GroupSelection selection);
    }

    /**
     * The emails passed in, or a new empty list when null was given; their rows can't be toggled
     * and show the text2 label.
     */
    private List<String> initialEmails;
    /**
     * Starts as a copy of initialEmails, so for groups the listener receives existing members plus
     * any new picks.
     */
    private List<String> selectedEmails;

    /**
     * Handed to the listener on Done; memberEmails is the dialog's own selectedEmails list, and
     * groupName is read from the name field even when that field is hidden.
     */
    public static class GroupSelection {
        public ContactKind partyType;
        public String groupName;
        public List<String> memberEmails;

        public GroupSelection(ContactKind partyType, String groupName, List<String> memberEmails) {
            this.partyType = partyType;
            this.groupName = groupName;
            this.memberEmails = memberEmails;
        }
    }

    public ChatGroupPickerDialog(Context context, boolean editing,
                                 ContactKind partyType, String groupName,
                                 List<String> emails, MembersSelectedListener listener) {

        super(context, R.style.etbDefaultDialog /*themeResId*/);

        context6 = context;
        this.editing = editing;

        this.partyType = partyType;
        isGroup = partyType == ContactKind.GROUP;
        this.listener = listener;
        initialEmails = (emails == null ? new ArrayList<>() : emails);
        // A separate list, so toggling rows never changes initialEmails, which keeps marking the
        // locked rows.
        selectedEmails = new ArrayList<>(initialEmails);

        database = JobQueries.getDatabase(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.etb_chat_group_info, null );

        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.headerToolbar);

        toolbar.setTitle("Select from Connections");

        View fab = layout.findViewById(R.id.fab_add);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(addClickListener);

        setContentView(layout);
        final int width = WindowManager.LayoutParams.MATCH_PARENT;
        final int height = WindowManager.LayoutParams.MATCH_PARENT;
        // Both dimensions MATCH_PARENT make the dialog fill the screen.
        getWindow().setLayout(width, height);

        // Keeps the keyboard closed when the dialog opens, even though the name field can be
        // shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        groupNameInput = (EditText) layout.findViewById(R.id.groupName);
        memberList = (ListView) layout.findViewById(android.R.id.list);
        doneButton = (Button) layout.findViewById(R.id.btnDone);
        cancelButton = (Button) layout.findViewById(R.id.btnCancel);

        memberList.setOnItemClickListener(itemClickListener);

        doneButton.setOnClickListener(doneClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // Keeps child views from taking focus, so a tap on a row reaches itemClickListener.
        memberList.setItemsCanFocus(false);
        memberList.setChoiceMode(isGroup ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);


        // When the query returns no rows, no adapter is set and refreshEmptyState shows the empty
        // view in place of the list.
        cursor = database.rawQuery(SyncStatusFragment.buildContactQuery(2, context), null);

        if (cursor != null && cursor.getCount() > 0) {
            adapter = new ContactCursorAdapter(context6, cursor);
            memberList.setAdapter(adapter);
        }

        // hide/show views
        if (editing && isGroup) {
            groupNameInput.setText(groupName);
        } else {
            // When not editing a group, the name container is hidden; the button bar stays only
            // for groups, because a single pick completes on tap.
            layout.findViewById(R.id.buttons).setVisibility(isGroup?View.VISIBLE:View.GONE);
            layout.findViewById(R.id.groupNameContainer).setVisibility(View.GONE);
        }

        // Has to run after setContentView, since it looks up android.R.id.empty through the
        // dialog's findViewById.
        refreshEmptyState();
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            context6.startActivity(new Intent(context6, etbSyncWho.class));
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The email was stored on the row view under this key by bindView.
            String email = (String) view.getTag(R.id.party_email);
            if (!initialEmails.contains(email)) {
                if (isGroup) {
                    // The checkmark is toggled by hand, and selectedEmails is then synced to it;
                    // the while loop removes every copy of the email.
                    CheckedTextView checkmark = (CheckedTextView) view.findViewById(R.id.checkMark);
                    checkmark.setChecked(!checkmark.isChecked());
                    if (checkmark.isChecked()) {
                        if (!selectedEmails.contains(email)) {
                            selectedEmails.add(email);
                        }
                    } else {
                        while (selectedEmails.remove(email)) {}
                    }
                } else {
                    // In single mode the list is reset so it holds only this email, and Done runs
                    // at once.
                    selectedEmails.clear();
                    selectedEmails.add(email);
                    // Runs doneClickListener right away; its checks all need isGroup, so the
                    // dialog dismisses and the listener gets a one-email list.
                    doneButton.performClick();
                }
            }
        }
    };

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // checks
            if (editing && isGroup && groupNameInput.getText().toString().trim().length() == 0) {
                Toast.makeText(context6, "Group name is missing", Toast.LENGTH_LONG).show();
                return;
            } else if (editing && isGroup && selectedEmails.size() == 0) {
                Toast.makeText(context6, "At least 1 other group member is required", Toast.LENGTH_LONG).show();
                return;
            }

            // passed all checks
            dismiss();
            if (listener != null) {
                listener.onMembersSelected(new GroupSelection(
                        partyType,
                        groupNameInput.getText().toString(),
                        selectedEmails));
            }
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    protected void onStop() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        super.onStop();
    }

    public void refreshEmptyState() {
        // Treated as empty when the query gave no cursor or a cursor with zero rows.
        boolean empty = (cursor == null || cursor.getCount() <= 0);

        if (!empty) {
            memberList.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        } else {
            memberList.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    protected class ContactCursorAdapter extends SimpleCursorAdapter {

        public ContactCursorAdapter(Context context, Cursor c) {
            super(context,
                    R.layout.etb_chat_group_dialog_item,
                    c,
                    emptyStrings,
                    emptyInts);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            // The base bind maps nothing because of the empty from/to arrays; the code below sets
            // every view.
            super.bindView(v, context, c);

            int pos = c.getColumnIndexOrThrow("_id");
            // The plain tag holds the row id as a Long, and the email sits under the separate
            // party_email key.
            v.setTag(Long.valueOf(c
                    .getLong(pos)));

            pos = c.getColumnIndexOrThrow("email");
            String email = c.getString(pos);

            v.setTag(R.id.party_email, email);

            String name = c.getString(c
                    .getColumnIndexOrThrow("name"));

            String alias = null;
            // When the name column is null, the contacts provider is queried by email for a
            // display name. Example: no name and no matching contact, so the row shows the raw
            // email.
            if (name == null) {
                Uri person = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
                Cursor cursor = v.getContext().getContentResolver().query(person, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                if (cursor.moveToFirst()) {
                    alias = cursor.getString(0);
                }
                cursor.close();
            }

            if (name == null) {
                name = (alias == null ? email : alias);
            }
            ((TextView) v.findViewById(android.R.id.text1)).setText(name);

            ((TextView) v.findViewById(android.R.id.text2)).setVisibility(
                    initialEmails.contains(email) ? View.VISIBLE : View.GONE);

            CheckedTextView checkMark = (CheckedTextView) v.findViewById(R.id.checkMark);
            // Checks come from selectedEmails, so recycled row views show the right state while
            // scrolling; locked members get a disabled checkmark. Single mode hides the checkmark.
            if (isGroup) {
                checkMark.setChecked(
                        selectedEmails.contains(email));
                checkMark.setEnabled(
                        !initialEmails.contains(email));
            } else {
                checkMark.setVisibility(View.GONE);
            }
            v.findViewById(R.id.etbItemUpdate).setVisibility(View.GONE);
        }
    }
}
