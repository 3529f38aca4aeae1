/*
 * Shows one chat conversation, which is a job-item chat, a group chat or a one-to-one contact
 * chat, chosen from intent extras and, for groups, the stored tbcgType of the tbtChatGroups row.
 * onCreate works out the kind, sets up the toolbar (job link or contact avatar) and, for job
 * chats, editability from the item's owner, then hands the party to EtbChatView and restores its
 * state. onResume closes the screen if its job item is gone, otherwise reloads the title and chat
 * and registers two application-wide callbacks that refresh the chat through a handler; onPause
 * clears them again. The options menu shows items that depend on the chat kind.
 */
package com.belvemex.onthejob.sync.chat;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.SchemaConstants;

import java.io.IOException;
import java.io.InputStream;

public class etbChatConversation extends BaseActivity {

    private static String logTag = "etbChatConversation";

    private Context context;
    private SQLiteDatabase database = null;

    /**
     * The raw ordinal from the intent; after onCreate exactly one of the three flags below is
     * true, or onCreate has thrown.
     */
    private int partyType = 0;
    private long partyId = 0;
    private String partyEmail;
    private boolean isJobChat = false;
    private boolean isGroupChat = false;
    private boolean isContactChat = false;

    /**
     * Stays true except for job chats, where it follows the job item's owner.
     */
    private boolean isEditable = true;

    private Toolbar toolbar;
    private EtbChatView chatView;
    private String partyTitle;
    private String partySubtitle;

    /**
     * Created with the activity, so runnables posted by the application callbacks run refreshChat
     * on the thread that created the activity.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.etb_chat_conversation);

        database = JobQueries.getDatabase(context);

        partyType = getIntent().getIntExtra("etb_extra_chat_party_type", 0);
        partyId = getIntent().getLongExtra("etb_extra_chat_party_id", 0);
        // Defaults to -1, which matches none of the kinds unless a group row overrides it.
        int groupType = getIntent().getIntExtra("etb_extra_chat_group_type", -1);
        partyEmail = getIntent().getStringExtra("etb_extra_chat_party_email");
        // For group parties with a stored id, the row's tbcgType replaces the extra; if no row is
        // found, the extra's value stays.
        if (partyType == SchemaConstants.listKindGroupOrdinal && partyId > 0) {
            Cursor c = JobQueries.queryById(database, "tbtChatGroups", partyId);
            if (c.moveToNext()) {
                groupType = c.getInt(c.getColumnIndexOrThrow("tbcgType"));
            }
            c.close();
        }

        // Get the party type
        isJobChat = (partyType == SchemaConstants.listKindJobItemOrdinal);
        // Example: a party type equal to the group list ordinal, with a group type equal to the
        // contact ordinal, gives a contact chat rather than a group chat.
        isGroupChat = (partyType == SchemaConstants.listKindGroupOrdinal && groupType == SchemaConstants.contactKindGroupOrdinal);
        isContactChat = (partyType == SchemaConstants.listKindGroupOrdinal && groupType == SchemaConstants.contactKindContactOrdinal);

        if (!isJobChat && !isGroupChat && !isContactChat) {
            throw new RuntimeException(logTag + ": Unknown chat type. Party type: " + partyType + ", Group type: " + groupType);
        }

        toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Job chats pass gotoJobClickListener to setNavigationClickListener; contact chats put the
        // contact's photo in the toolbar as the logo when one can be loaded.
        if (isJobChat) {
            setNavigationClickListener(gotoJobClickListener);
        } else if (isContactChat) {
            BitmapDrawable photo = loadContactAvatar();
            if (photo != null) {
                toolbar.setLogo(photo);
            }
        }

        chatView = (EtbChatView) findViewById(R.id.etbChatView);

        if (isJobChat) {
            // The sync owner contact of the job item decides whether the chat can be edited.
            long owner = JobQueries.getSyncOwnerContactId(JobQueries.getDatabase(context), "tbtJobItems", partyId);
            isEditable = AppUtils.canEditOwnedData(context, owner);
            chatView.setEditable(isEditable);
        }

        // The party has to be set before restoreState, so the saved state is applied to the right
        // conversation.
        chatView.setPartyByOrdinal(partyType, partyId, groupType, partyEmail);
        chatView.restoreState(savedInstanceState);
    }

    View.OnClickListener gotoJobClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openJobEditor();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The job item may have been deleted while this screen was in the background; the activity
        // then finishes before touching the view.
        if (isJobChat && partyId > 0 && !JobQueries.hasJobItem(database, partyId)) {
            finish(); // this is an invalid job item
            return;
        }

        updateTitle();
        chatView.refreshChat();
        registerRefreshListener();
        registerResumeListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        chatView.saveState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both callbacks are cleared so the application can't call into a paused screen; onResume
        // registers them again.
        etbApplication.setShutdownCallback((com.belvemex.onthejob.etbApplication.ShutdownCallback) null);
        etbApplication.setExitListener((com.belvemex.onthejob.etbApplication.ExitListener) null);

        if (chatView != null) {
            // Tells the chat view whether the activity is leaving for good or only going out of
            // view.
            chatView.onVisibilityChanged(isFinishing());
        }

        if (isFinishing()) {
            // The slide-right animation plays only when the activity is finishing.
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    /**
     * Process result of an activity started for result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only these two request codes are forwarded to the chat view; other results are dropped.
        switch (requestCode) {
            case 62102:
            case 62103:
                chatView.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void registerRefreshListener() {
        // On release the callback finishes the screen if the job item is gone. It calls
        // hasChatMessages only while post-resumed, then posts a refresh whose exceptions are
        // printed and not thrown.
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                if (isJobChat && partyId > 0 && !JobQueries.hasJobItem(database, partyId)) {
                    finish();
                    return;
                }

                if (chatView != null && lifecycleState == LifecycleState.POST_RESUMED) {
                    chatView.hasChatMessages();
                }
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            chatView.refreshChat();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void registerResumeListener() {
        // On exit the callback posts the same guarded chat refresh as the release callback.
        etbApplication.setExitListener(new com.belvemex.onthejob.etbApplication.ExitListener() {
            @Override
            public void onExit() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            chatView.refreshChat();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void updateTitle() {
        loadTitle();
        if (partyTitle != null && partyTitle.trim().length() > 0) {
            // A leading space keeps the title text apart from a contact logo.
            String title = (toolbar.getLogo() != null ? " " : "") + partyTitle;
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(null);
        }

        // A blank subtitle leaves any earlier subtitle in place.
        if (partySubtitle != null && partySubtitle.trim().length() > 0) {
            toolbar.setSubtitle(partySubtitle);
        }
    }

    private void loadTitle() {
        // Job name and description come back as one string joined by this character. Example:
        // "Roof repair" + separator + "Replace shingles" gives the title "Roof repair" and the
        // subtitle "Replace shingles"; with no separator, only the title is set.
        String separator = "\uffff";
        if (isJobChat) {
            long jobId = JobQueries.getJobIdForItem(database, partyId);
            String str = JobQueries.getJobNameAndDescription(this, jobId);
            if (str != null) {
                String[] parts = (str).split(separator);
                partyTitle = parts[0];
                if (parts.length > 1) {
                    partySubtitle = parts[1];
                }
            }
        } else if (isGroupChat) {
            partyTitle = JobQueries.queryStringById(database, "tbtChatGroups", "tbcgName", partyId);
        } else if (isContactChat) {
            partyTitle = ChatUtils.getContactDisplayName(context, partyEmail);
        }
    }

    /**
     * Returns null without read-contacts permission, or when the email maps to no local contact,
     * no Android contact, no photo stream or an undecodable image. Otherwise the high-resolution
     * photo is scaled to a 42dp square and cropped to a circle.
     */
    private BitmapDrawable loadContactAvatar() {
        if (!Permissions.hasTopicPermissions(context, "perm_topic_read_contacts")) {
            return null;
        }

        long pid = ChatUtils.getContactIdByEmail(database, partyEmail);
        if (pid > 0) {
            long cid = ContactSync.getAndroidContactId(context, database, pid);
            if (cid > 0) {
                BitmapDrawable bm = null;
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cid);
                InputStream ins = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri, true);
                if (ins != null) {
                    Bitmap photo = BitmapFactory.decodeStream(ins);
                    try {
                        ins.close();
                    } catch (IOException ioex) {
                        // ignore
                    }
                    if (photo != null) {
                        int px = AppUtils.dpToPx(context, 42);
                        photo = Bitmap.createScaledBitmap(photo, px, px, false);
                        bm = new BitmapDrawable(getResources(), AppUtils.makeCircularBitmap(photo));
                    }
                }
                if (bm != null) {
                    return bm;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when the item has no job id above zero; the extras ask the editor to open on
     * its Manage section.
     */
    private void openJobEditor() {
        long jobId = JobQueries.getJobIdForItem(database, partyId);
        if (jobId > 0) {
            Intent i = new Intent(context, etbItemsStripJob.class);
            i.setAction(Intent.ACTION_EDIT);
            i.putExtra("etb_extra_job_id", jobId);
            i.putExtra("etb_extra_job_item_goto_section", "Manage");
            AppUtils.launchActivityAlt((Activity) context, i);
        }
    }

    /**
     * Acts only for group chats. When ChatUtils.isOnlyGroupMember returns true, a message shows
     * instead of a prompt; otherwise a yes/no prompt opens, and on Yes the user is removed from
     * the group and the screen finishes.
     */
    private void confirmExitGroup() {
        if (isGroupChat) {
            if (ChatUtils.isOnlyGroupMember(context, partyId)) {
                AppUtils.showMessageDialog(context,
                        "Exit Group",
                        "A group must have at least one group admin.\n\nYou cannot exit group as you are the only group admin.",
                        null);
            } else {
                AppUtils.showYesNoDialog(context,
                        "Exit Group",
                        "Are you sure?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ChatUtils.removeSelfFromGroup(context, partyId);
                                    finish();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.etb_chat_conversation, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.etbMenuGotoJob).setVisible(isJobChat);
        // The job item stays visible for job chats but is disabled while there is no party id.
        menu.findItem(R.id.etbMenuGotoJob).setEnabled(partyId > 0);
        menu.findItem(R.id.etbMenuGroupInfo).setVisible(isGroupChat);
        menu.findItem(R.id.etbMenuGroupInfo2).setVisible(isGroupChat);
        menu.findItem(R.id.etbMenuExitGroup).setVisible(isGroupChat);
        // The delete item is always hidden.
        menu.findItem(R.id.etbMenuDelete).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; unknown items return false at the end.
        super.onOptionsItemSelected(item);

        Intent intent;
        switch (item.getItemId()) {
            // When not editable, a no-changes toast shows and the method falls through to return
            // false.
            case R.id.etbMenuDelete:
                if (isEditable) {
                    deleteConversation();
                    return true;
                } else {
                    AppUtils.showNoChangesToast(context);
                }
                break;
            case R.id.etbMenuExitGroup:
                confirmExitGroup();
                return true;
            case R.id.etbMenuGotoJob:
                openJobEditor();
                return true;
            case R.id.etbMenuGroupInfo:
            case R.id.etbMenuGroupInfo2:
                // Both group-info items open the same screen for this group's id.
                intent = new Intent(context, EtbChatGroupInfo.class);
                intent.putExtra("etb_extra_chat_party_id", partyId);
                startActivity(intent);
                return true;
        }

        return false;
    }

    private void deleteConversation() {
    }
}
