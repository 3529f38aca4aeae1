package com.belvemex.onthejob.sync;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.schema.ChatMsgStatusModel;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.chat.etbChatConversation;
import com.belvemex.onthejob.view.CursorRecyclerAdapter;

public class ChatListFragment extends Fragment {
    private ViewGroup rootView;
    private Cursor cursor;
    private SQLiteDatabase database;
    private RecyclerView chatList;
    private ChatListAdapter adapter;
    private etbSyncStatus activity;
    private boolean hasItems;
    private String userEmail;

	ContextMenu2.ActionListener syncListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int groupId, long id, long extra1, long extra2, String extraName) {
			onSyncEvent(groupId, id, extra1, extra2, extraName);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (etbSyncStatus) super.getActivity();
		setHasOptionsMenu(true);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.etb_sync_status_chat_fragment, container, false);

        chatList = (RecyclerView) rootView.findViewById(R.id.etbSyncLogList);
        chatList.addItemDecoration(new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL));
        chatList.setOnCreateContextMenuListener(this);
        this.database = JobQueries.getDatabase(activity);
        userEmail = SyncUtil.getSyncAccountName(activity);

        setupList();

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();

        if (!activity.isFinishing())
            reload();
    }

    public void reload()
    {
        // refresh list
        if (cursor != null)
        {
            // requery refreshes the existing cursor in place, so the adapter keeps the same
            // cursor. Nothing happens before setupList has run.
            cursor.requery();
            updateEmptyState();
        }

        etbSyncNotifications.showPendingAlerts(activity);

    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
        if (cursor != null) cursor.close();
		super.onDestroy();
	}

    private void updateEmptyState()
    {
        hasItems = cursor.getCount() > 0;

        if (hasItems)
        {
            chatList.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
        }
        else
        {
            chatList.setVisibility(View.GONE);
            rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
        }
    }

	private void setupList() {
        queryChats();

        chatList.setHasFixedSize(true);
        chatList.setLayoutManager(new LinearLayoutManager(activity));

        adapter = new ChatListAdapter(activity, cursor);
        chatList.setAdapter(adapter);
        updateEmptyState();
	}

    private void queryChats()
    {
        // One row per conversation (party type plus party id), keyed by the newest message id in
        // it. Sorting by that id puts the most recently active conversation first, on the
        // assumption that ids grow with insertion order.
        cursor = database.rawQuery("SELECT MAX(_id) _id, tbcmPartyType, tbcmPartyId FROM tbvValidChatMessages" +
                " WHERE tbcmActive = 1 GROUP BY tbcmPartyType, tbcmPartyId ORDER BY _id DESC", null);
    }

    public void onChatsChanged() {

        // Cancel any pending chat notifications
        NotificationManager mgr = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the chat notification posted under id 2 so it no longer shows once the list is
        // displayed.
        mgr.cancel(2);

        // Passing false marks every message viewed as well as moving alerts to shown; this happens
        // before the requery so the badges are counted without them.
        markAlertsViewed(activity, false);

        queryChats();
        // changeCursor swaps in the fresh query result; a new cursor is needed because queryChats
        // replaces the field.
        adapter.changeCursor(cursor);

        updateEmptyState();
    }

    // Marks pending alerts as shown (alertState = 3); unless alertsOnly, also marks all messages viewed = 1
    public static boolean markAlertsViewed(Context context, boolean alertsOnly) {
        SQLiteDatabase database = JobQueries.getDatabase(context);
        ContentValues values = new ContentValues();
        // State 2 marks an alert that is pending. When alertsOnly is false, any unviewed message
        // also matches, and both fields are set together.
        String whereClause = "tbcmAlertState = 2";
        if (!alertsOnly)
        {
            values.put("tbcmViewed", 1L);
            whereClause += " OR tbcmViewed != 1";
        }

        // Mark all alerts as shown
        values.put("tbcmAlertState", 3);

        // Returns true only when at least one row changed.
        return database.update("tbtChatMessages", values, whereClause, null) > 0;
    }

    public void onChatClicked(View view, int position, long id)
    {
        ChatListAdapter.ChatViewHolder holder = (ChatListAdapter.ChatViewHolder)view.getTag(R.id.view_holder);
        Intent intent = new Intent(activity, etbChatConversation.class);

        Integer partyType = (Integer) view.getTag(R.id.party_type);
        intent.putExtra("etb_extra_chat_party_type", partyType);
        intent.putExtra("etb_extra_chat_party_id", (Long) view.getTag(R.id.party_id));
        intent.putExtra("etb_extra_chat_party_email", (String) view.getTag(R.id.party_email));

        AppUtils.launchActivity(activity, intent);
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

	public boolean onSyncEvent(int groupId, long id, long extra, long userData, String text) {
		switch (groupId) {
            case 11001:
                // For this action, extra carries the party type and id carries the party id.
                ChatUtils.deleteChatHistory(activity, (int) extra, id);
                reload();
                return true;
        }
        return false;
    }

    public class ChatListAdapter extends CursorRecyclerAdapter {
        private Context context;
        private int accentColor;
        int blueColor;

        public ChatListAdapter(Context context, Cursor c) {
            super(c);
            this.context = context;
            accentColor = ContextCompat.getColor(activity, R.color.etbColorAccent);
            blueColor = ContextCompat.getColor(activity, R.color.etbColorBlue);
        }

        @Override
        protected void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
            bindItem((ChatViewHolder)holder, position, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public class ChatViewHolder extends RecyclerView.ViewHolder {
            public TextView partyName;
            public TextView partyName2;
            public TextView dateText;
            public TextView messageText;
            public View countBadge;
            public ImageView partyImage;
            public ImageView statusIcon;
            public View rowView;
            public ChatViewHolder(View view) {
                super(view);
                view.setTag(R.id.view_holder, this);
                rowView = view;


                partyImage = (ImageView)rowView.findViewById(R.id.etbPartyImage);
                partyName = (TextView)rowView.findViewById(R.id.etbPartyName);
                partyName2 = (TextView)rowView.findViewById(R.id.etbPartyName2);
                statusIcon  = (ImageView)rowView.findViewById(R.id.statusIcon);
                messageText = (TextView)rowView.findViewById(R.id.etbMessage);
                dateText    = (TextView)rowView.findViewById(R.id.etbDate);
                countBadge    = rowView.findViewById(R.id.etbCountBadge);
            }
        }

        public ChatViewHolder createItemView(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.etb_sync_chat_list_item, parent, false);

            ChatViewHolder holder = new ChatViewHolder(v);

            return holder;
        }

        protected void bindItem(final ChatViewHolder holder, int position, Cursor cursor) {

            // The newest message id is stored on the row view so the click handler can read it
            // from the view instead of from a position that may have moved.
            holder.rowView.setTag(R.id.id, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

            long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // The list cursor holds only the id and party keys, so each bound row reads its full
            // message again here. This cursor has to be closed on every path; the early return on
            // a missing row skips the close below.
            Cursor existingItemCursor = JobQueries.queryById(database, "tbtChatMessages", itemId);
            if (!existingItemCursor.moveToFirst()) return;

            int partyType = existingItemCursor.getInt(existingItemCursor.getColumnIndexOrThrow("tbcmPartyType"));
            long partyId = existingItemCursor.getLong(existingItemCursor.getColumnIndexOrThrow("tbcmPartyId"));

            String senderEmail = existingItemCursor.getString(existingItemCursor.getColumnIndex("tbcmCreatorEmail"));
            // A message counts as incoming whenever its creator is not the sync account, including
            // when the creator email is null.
            boolean isIncomingMessage = !userEmail.equals(senderEmail);
            int messageStatus = ChatMsgStatusModel.StatusSummary.statusOf(existingItemCursor.getString(existingItemCursor.getColumnIndex("tbcmStatus")));

            String partyName = null;

            holder.rowView.setTag(R.id.party_type, partyType);
            holder.rowView.setTag(R.id.party_id, partyId);

            holder.partyName2.setVisibility(View.GONE);
            int groupType = -1;

            if (partyType == SchemaConstants.listKindJobItemOrdinal)
            {
                long jobId = JobQueries.getJobIdForItem(database, partyId);
                partyName = JobQueries.getJobNameAndDescription(activity, jobId);
                if (partyName != null)
                {
                    // The job name and description come back as one string joined by U+FFFF. The
                    // part before it is the title, and any part after it goes on the second line,
                    // which stays hidden otherwise.
                    String[] nameParts = partyName.split("\uFFFF");
                    partyName = nameParts[0];
                    if (nameParts.length > 1)
                    {
                        holder.partyName2.setVisibility(View.VISIBLE);
                        holder.partyName2.setText(nameParts[1]);
                    }
                }
            }
            else if (partyType == SchemaConstants.listKindGroupOrdinal)
            {
                Cursor groupCursor = JobQueries.queryById(database, "tbtChatGroups", partyId);
                if (groupCursor.moveToFirst())
                {
                    groupType = groupCursor.getInt(groupCursor.getColumnIndex("tbcgType"));
                    if (groupType == SchemaConstants.contactKindGroupOrdinal)
                        partyName = groupCursor.getString(groupCursor.getColumnIndexOrThrow("tbcgName"));
                    else if (groupType == SchemaConstants.contactKindContactOrdinal)
                    {
                        // members hold both addresses separated by "-"; strip our own to get the other party
                        String members = groupCursor.getString(groupCursor.getColumnIndex("tbcgMembers"));
                        String memberEmail = members.replace(userEmail, "").replace("-", "");
                        holder.rowView.setTag(R.id.party_email, memberEmail);
                        partyName = ChatUtils.getContactDisplayName(context, memberEmail);
                    }
                }
                groupCursor.close();
            }

            holder.partyName.setText(partyName);

            // Date
            long timeMillis = existingItemCursor.getLong(existingItemCursor.getColumnIndexOrThrow("tbcmTime"));
            holder.dateText.setText((String) ChatUtils.formatRelativeTime(timeMillis));

            // Status icon
            if (isIncomingMessage)
            {
                holder.statusIcon.setVisibility(View.GONE);
            }
            else
            {
                // Status 0 keeps its space as INVISIBLE so the text stays aligned. Status 1 shows
                // one tick, status 2 shows two grey ticks, and status 3 shows two blue ticks.
                if (messageStatus == 0)
                {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    if (messageStatus == 1)
                        holder.statusIcon.setImageResource(R.drawable.ic_done_grey600_18dp);
                    else if (messageStatus == 2)
                    {
                        holder.statusIcon.setImageResource(R.drawable.ic_done_all_grey600_18dp);
                    }
                    else if (messageStatus == 3)
                    {
                        Drawable unwrappedDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_done_all_grey600_18dp, null);
                        // mutate() gives this drawable its own state, so the blue tint does not
                        // spread to the shared grey icon used by status 2. The same object is
                        // tinted and then set, so the filter takes effect.
                        Drawable bd= unwrappedDrawable.mutate();
                        bd.setColorFilter(blueColor, PorterDuff.Mode.SRC_ATOP);
                        holder.statusIcon.setImageDrawable(unwrappedDrawable);
                    }
                }
            }

            int chatMessageType = existingItemCursor.getInt(existingItemCursor.getColumnIndex("tbcmMessageType"));
            // Sender names are shown for job-item chats and named groups; a one-to-one contact
            // chat counts as not a group.
            boolean isGroup = (partyType == SchemaConstants.listKindJobItemOrdinal)||(groupType == SchemaConstants.contactKindGroupOrdinal);
            String senderName = isIncomingMessage ? ChatUtils.getContactDisplayName(context, senderEmail) : null;
            String messageTextValue = existingItemCursor.getString(existingItemCursor.getColumnIndexOrThrow("tbcmText"));
            String actOnEmail = existingItemCursor.getString(existingItemCursor.getColumnIndex("tbcmActOnEmail"));
            String formattedMessageText = ChatUtils.formatChatMessageText(activity, userEmail, chatMessageType, senderEmail, senderName, messageTextValue, actOnEmail, isGroup);
            holder.messageText.setText(formattedMessageText);

            int count = ChatUtils.countUnviewedForParty(context, partyType, partyId);

            // reuse the badge already attached next to the placeholder, else create one
            q.rorbin.badgeview.Badge counter;
            // Rows are recycled, so a badge attached on an earlier bind already sits at index 1 of
            // the placeholder's parent. Reusing it keeps repeated binds from stacking new badges.
            if (holder.countBadge.getParent() instanceof ViewGroup &&
                    ((ViewGroup) holder.countBadge.getParent()).getChildAt(1) instanceof q.rorbin.badgeview.Badge)
                counter = (q.rorbin.badgeview.Badge) ((ViewGroup) holder.countBadge.getParent()).getChildAt(1);
            else {
                counter = new q.rorbin.badgeview.QBadgeView(activity)
                        .bindTarget(holder.countBadge)
                        .setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.END)
                        .setBadgeBackgroundColor(accentColor)
                        .setBadgePadding(4f, true)
                        .setBadgeTextSize(13f, true)
                        .setGravityOffset(0f, true);
            }

            counter.setBadgeNumber(count);


            existingItemCursor.close();

            // Handlers
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time,
                    // because the row may have moved since it was bound.
                    int position = holder.getAdapterPosition();
                    long itemId = (Long) v.getTag(R.id.id);

                    onChatClicked(v, position, itemId);
                }
            });
        }

    }
}
