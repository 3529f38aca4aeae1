package com.belvemex.onthejob.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.AppRun;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BackgroundTest;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.schema.ChatMsgStatusModel;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.chat.ChatDataStore;
import com.belvemex.onthejob.sync.chat.EtbChatGroupInfo;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.sync.server.SyncServer;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sync between two accounts through the stand-in server, each on its own "device" (database and prefs). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** Accounts of this class alone (the stand-in server lives as long as the test JVM), each set up by one test only. */
    static final String A = "boss@example.com", B = "fitter@example.com", C = "dispatch@example.com", D = "driver@example.com", E = "office@example.com";
    private static final Map<String, Map<String, ?>> devices = new HashMap<>();
    Context ctx;
    SyncServer server;

    @Before
    public void setUp() throws Exception {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        server = SyncServerStart.startAndPointApp(ctx);
        for (String account : new String[] {A, B, C, D, E}) {
            shadowOf(AccountManager.get(ctx)).addAccount(new Account(account, "com.google"));
            server.setSubscriptionState(account, "cqSubsStateValid");
        }
        devices.clear();
    }

    @Test
    public void jobAndChatReachTheOtherAccount() throws Exception {
        connect(A, B);
        // B creates a job; the server's push makes A's device sync (job 500 of the dispatcher), and A has it
        JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Fix the roof");
        List<Bundle> pushes = syncKeepingPushesFor(A);
        switchTo(B, A);
        deliver(pushes);
        assertEquals(1, BackgroundTest.runScheduledJobs(ctx));
        long jobId = queryLong("SELECT _id FROM tbtJobs WHERE tbjbDescription = ?", "Fix the roof");
        assertTrue(jobId > 0);
        // the Sync & Chat screen's log shows the job received
        Activity status = AppRun.followStarts(ctx, new Intent(ctx, etbSyncStatus.class), 0);
        status.findViewById(R.id.etbNavLog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(status, TextView.class, "Fix the roof");

        // A writes in the job's Chat tab; B gets the message in the job's conversation
        Intent open = AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_EDIT).putExtra("etb_extra_job_id", jobId);
        EtbChatView chat = chatTab(AppRun.followStarts(ctx, open, 0));
        find(chat, EditText.class, null).setText("On my way");
        chat.findViewById(R.id.etbButtonSend).performClick();
        etbSyncService.runSync(ctx, null);
        switchTo(A, B);
        // B has the job's Chat tab open while the sync brings the message
        open.putExtra("etb_extra_job_id", queryLong("SELECT _id FROM tbtJobs WHERE tbjbDescription = ?", "Fix the roof"));
        RecyclerView shown = find(chatTab(AppRun.followStarts(ctx, open, 0)), RecyclerView.class, null);
        etbSyncService.runSync(ctx, null);
        SubscriptionTest.waitFor(() -> shown.getChildCount() > 0 && "On my way".equals(lastMessage(shown)));
        assertEquals("On my way", lastMessageInChatList());

        // B deletes the job; after the syncs A has it no more
        JobQueries.deleteJob(ctx, queryLong("SELECT _id FROM tbtJobs WHERE tbjbDescription = ?", "Fix the roof"), false);
        etbSyncService.runSync(ctx, null);
        switchTo(B, A);
        etbSyncService.runSync(ctx, null);
        assertEquals(0, queryLong("SELECT count(*) FROM tbtJobs WHERE tbjbDescription = ?", "Fix the roof"));
    }

    @Test
    public void contactChatReachesTheOtherAccount() throws Exception {
        connect(C, D);
        // D: Sync & Chat, chat button "contact", picks C, writes
        Activity status = AppRun.followStarts(ctx, new Intent(ctx, etbSyncStatus.class), 0);
        status.findViewById(R.id.fab_add_chat_contact).performClick();
        ListView contacts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        Activity conversation = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        find(conversation, EditText.class, null).setText("Truck is loaded");
        conversation.findViewById(R.id.etbButtonSend).performClick();
        etbSyncService.runSync(ctx, null);

        switchTo(D, C);
        assertEquals("Truck is loaded", lastMessageInChatList());

        // C has read it: C's sync reports it, and the server's push tells D's device
        List<Bundle> pushes = syncKeepingPushesFor(D);
        switchTo(C, D);
        deliver(pushes);
        SubscriptionTest.waitFor(() -> ChatMsgStatusModel.StatusSummary.statusOf(JobQueries.queryString(
                JobQueries.getDatabase(ctx), "tbtChatMessages", "tbcmStatus", "tbcmText = 'Truck is loaded'")) == 3);
    }

    @Test
    public void pushWithoutMessageRequestsASync() throws Exception {
        Bundle push = new Bundle();
        push.putString("sender", A);
        deliver(List.of(push));
        assertEquals(1, BackgroundTest.runScheduledJobs(ctx));
    }

    @Test
    public void memberWhoseEmailEndsAnAdminsEmailGetsNoAdminControls() throws Exception {
        SyncUtil.getPreferences(ctx).edit().putString("sync_account_name", "bob@example.com").commit();
        long group = ChatDataStore.createChatGroup(ctx, SchemaConstants.contactKindGroupOrdinal, "Crew",
                List.of("jimbob@example.com", "bob@example.com"), List.of("jimbob@example.com"));
        Activity info = AppRun.followStarts(ctx, new Intent(ctx, EtbChatGroupInfo.class).putExtra("etb_extra_chat_party_id", group), 0);
        assertEquals(View.GONE, info.findViewById(R.id.fab_add).getVisibility());
    }

    /** Runs a sync and keeps the pushes (FCM data) that the server sends to the account for its device. */
    private List<Bundle> syncKeepingPushesFor(String account) {
        List<Bundle> pushes = new ArrayList<>();
        server.setPushListener((to, data) -> {
            Bundle push = new Bundle();
            data.forEach(push::putString);
            if (to.equals(account)) pushes.add(push);
        });
        etbSyncService.runSync(ctx, null);
        server.setPushListener(null);
        return pushes;
    }

    /** Hands the pushes to the app's FcmService, as Firebase would. */
    private static void deliver(List<Bundle> pushes) {
        for (Bundle push : pushes) Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(push));
    }

    /** On the Sync & Chat screen, "Sync now"; then opens the first conversation of its chat page and gives its last message. */
    private String lastMessageInChatList() throws Exception {
        Activity status = AppRun.followStarts(ctx, new Intent(ctx, etbSyncStatus.class), 0);
        ((Toolbar) status.findViewById(R.id.headerToolbar)).getMenu().performIdentifierAction(R.id.etbSyncNow, 0);
        etbSyncService.runSync(ctx, null);
        shadowOf(Looper.getMainLooper()).idle();
        find(status, RecyclerView.class, null).getChildAt(0).performClick();
        Activity conversation = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return lastMessage(find(conversation, RecyclerView.class, null));
    }

    /** The text of the last message that a chat's message list shows. */
    private static String lastMessage(RecyclerView messages) {
        return String.valueOf(((TextView) messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.text)).getText());
    }

    /**
     * a sets up sync and invites b; b sets up sync and accepts from the Sync & Chat screen's invitations, which stays
     * open through the sync and then shows the log. The app is left on b's device.
     */
    private void connect(String a, String b) throws Exception {
        setUpSync(a);
        Activity who = AppRun.followStarts(ctx, new Intent(ctx, etbSyncWho.class), 0);
        find(who, EditText.class, null).setText(b);
        find(who, Button.class, "Save").performClick();
        etbSyncService.runSync(ctx, null);
        switchTo(a, b);
        setUpSync(b);
        Activity status = AppRun.followStarts(ctx, new Intent(ctx, etbSyncStatus.class), 0);
        status.findViewById(R.id.etbNavInvitations).performClick();
        ExpandableListView invitations = find(status, ExpandableListView.class, null);
        tapRow(invitations, "Received");
        tapRow(invitations, a);
        Intent accept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        find(AppRun.followStarts(ctx, accept, 0), Button.class, "Save").performClick();
        etbSyncService.runSync(ctx, null);
        shadowOf(Looper.getMainLooper()).idle();
        status.findViewById(R.id.etbNavLog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(b, String.valueOf(((TextView) status.findViewById(R.id.etbText1)).getText()));
    }

    /** A contact without a sync email, given one on its sync screen (a worker's "Edit contact role"), is found by it:
     *  adding the same email again from Sync & Chat keeps the setup on that contact. */
    @Test
    public void contactGivenASyncEmailIsFoundByIt() throws Exception {
        setUpSync(E);
        JobQueries.getDatabase(ctx).execSQL("INSERT INTO tbtContacts (tbcnAndroidDisplayName) VALUES ('Ann')");
        long ann = queryLong("SELECT _id FROM tbtContacts WHERE tbcnAndroidDisplayName = ?", "Ann");
        for (Intent open : new Intent[] {new Intent(ctx, etbSyncWho.class).putExtra("etb_extra_contact_id", ann), new Intent(ctx, etbSyncWho.class)}) {
            Activity who = AppRun.followStarts(ctx, open, 0);
            find(who, EditText.class, null).setText(B);
            find(who, Button.class, "Save").performClick();
        }
        assertEquals(ann, queryLong("SELECT tbssContactId FROM tbvMySyncContactSetupRecords WHERE tbssContactEmail = ?", B));
    }

    /** Taps the list's row that shows the text, as a user would. */
    private static void tapRow(ExpandableListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = find(list, TextView.class, text);
        while (row.getParent() != list) row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Pages through the job screen's tabs to its Chat tab. */
    private EtbChatView chatTab(Activity job) {
        ViewPager pager = job.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            EtbChatView chat = find(pager, EtbChatView.class, null);
            if (chat != null) return chat;
        }
        throw new AssertionError("no Chat tab");
    }

    private void setUpSync(String account) throws Exception {
        startSync(ctx, account);
        assertTrue(SyncUtil.getPreferences(ctx).getBoolean("sync_first_upload_done", false));
    }

    /** The drawer's Sync & Chat opens etbSyncSetup: pick the account, start; the sync job then runs. */
    static Activity startSync(Context ctx, String account) throws Exception {
        Activity setup = AppRun.followStarts(ctx, new Intent(ctx, etbSyncSetup.class), 0);
        ListView list = find(setup, ListView.class, null);
        for (int i = 0; i < list.getCount(); i++) {
            if (account.equals(list.getItemAtPosition(i))) list.setItemChecked(i, true);
        }
        find(setup, Button.class, "Start sync").performClick();
        etbSyncService.runSync(ctx, null);
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    /** Puts the app on the other account's device: its own database file and preferences. */
    static void switchTo(String from, String to) {
        Context ctx = RuntimeEnvironment.getApplication();
        JobQueries.releaseDatabase(ctx);
        File db = ctx.getDatabasePath("OnTheJob.db");
        db.renameTo(new File(ctx.getFilesDir(), from + ".db"));
        new File(ctx.getFilesDir(), to + ".db").renameTo(db);
        SharedPreferences prefs = SyncUtil.getPreferences(ctx);
        devices.put(from, new HashMap<>(prefs.getAll()));
        SharedPreferences.Editor edit = prefs.edit().clear();
        for (Map.Entry<String, ?> e : devices.getOrDefault(to, new HashMap<>()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
            else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
            else if (v instanceof Set) edit.putStringSet(e.getKey(), (Set<String>) v);
            else edit.putString(e.getKey(), (String) v);
        }
        edit.commit();
    }

    long queryLong(String sql, String arg) {
        Cursor c = JobQueries.getDatabase(ctx).rawQuery(sql, new String[] {arg});
        long value = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return value;
    }

    /** The first view of the type in the screen (with the text, when given). */
    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T view = find(activity.getWindow().getDecorView(), type, text);
        if (view == null) throw new AssertionError("no " + type.getSimpleName() + " " + text + " in " + activity);
        return view;
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(String.valueOf(((TextView) v).getText())))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
