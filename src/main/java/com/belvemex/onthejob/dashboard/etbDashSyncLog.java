/*
 * Dashboard tile that shows a pending-sync total and opens sync status or sync setup when tapped.
 * The total adds unviewed sync log entries, unviewed chat entries and a contact count from
 * SyncStatusFragment. It is shown in the tile and is also sent to the launcher icon badge through
 * ShortcutBadger. The target screen depends on whether the first sync upload has been done. A
 * ContextMenu2 listener routes menu ids to handleMenuAction, which can open the same screen or
 * start or stop a sync.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.sync.SyncStatusFragment;
import com.belvemex.onthejob.sync.SyncLogFragment;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.etbSyncSetup;
import com.belvemex.onthejob.sync.etbSyncStatus;

public class etbDashSyncLog extends etbDashFrameLayout {

    private etbDash dash;
    private Context context;
    /**
     * Sync state captured by loadSyncCount. Case 2 of handleMenuAction acts only while this still
     * matches the live state.
     */
    private boolean syncRunning;
    private boolean loaded = false;
    public etbDashSyncLog(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    public etbDashSyncLog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_sync_log, this);
            loadSyncCount();
            view.findViewById(R.id.etbDashSyncLog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSyncActive = SyncUtil.getPreferences(context).getBoolean("preferences_auto_sync_active", false);
                    if (dash != null) {
                        dash.fadeOut(etbDashSyncLog.this, new Runnable() {
                            @Override
                            public void run() {
                                // Read inside the Runnable, after the fade, so the choice reflects
                                // the preference at launch time.
                                boolean initialSyncDone = SyncUtil.getPreferences(context).getBoolean("sync_first_upload_done", false);
                                Intent intent = new Intent(context, (initialSyncDone) ? etbSyncStatus.class : etbSyncSetup.class);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }

    /**
     * Static, so callers can get the total without a tile; all three counts run on the calling
     * thread. For example, 2 unviewed log entries, 1 unviewed chat and a contact count of 3 give
     * 6.
     */
    public static int getPendingSyncCount(Context context) {
        int itemCount = SyncLogFragment.countUnviewed(context);
        itemCount += ChatUtils.countUnviewed(context);
        itemCount += SyncStatusFragment.countContacts(context, 0);
        return itemCount;
    }
    private void loadSyncCount() {
        syncRunning = etbApplication.isSyncActive();
        // Runs synchronously from initView, on the caller's thread.
        int count = getPendingSyncCount(context);
        TextView text = (TextView) findViewById(R.id.etbDashSyncLogCount);
        if (count > 0) {
            String countS = count + "";
            // Counts from 1 to 99 get a leading space, so 6 shows as " 6"; zero shows as " 0"
            // through the else branch.
            if (count < 10 || count < 100) {
                countS = " " + countS;
            }
            text.setText(countS);
        } else {
            text.setText(" 0");
        }
        // Any exception from the badge library is caught and ignored, so a failure to set the
        // badge does not stop the tile from loading.
        try {
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, count);
        } catch (Exception e) {

        }

    }

    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int menuId, long viewId, long countId, long itemId, String groupId) {
            handleMenuAction(menuId, viewId, countId, itemId, groupId);
        }
    };

    /**
     * Id 1 opens sync status if the first upload is done, and sync setup otherwise. Id 2 stops a
     * running sync or starts one now, but only when the state seen at load time matches the
     * current one; if it has changed, nothing is sent. Other ids return false. Either handled id
     * finishes the dashboard when it was started as a popup.
     */
    public boolean handleMenuAction(int menuId, long viewId, long countId, long itemId, String groupId) {
        switch (menuId) {
            case 1: {
                boolean initialSyncDone = SyncUtil.getPreferences(context).getBoolean("sync_first_upload_done", false);
                Intent intent = new Intent(context, (initialSyncDone) ? etbSyncStatus.class : etbSyncSetup.class);
                context.startActivity(intent);
                if (dash.getIntent().getBooleanExtra("etb_extra_dash_as_popup", false)) {
                    dash.finish();
                }
                return true;
            }
            case 2: {
                boolean tempSyncRunning = etbApplication.isSyncActive();
                // For example, if the tile loaded while sync was idle (false) and sync has since
                // started elsewhere (true), no action runs, so nothing is based on stale state.
                if (syncRunning == tempSyncRunning) {
                    if (syncRunning)
                        etbSyncSetup.runSyncAction("etb_extra_sync_action_stop", context);
                    else
                        etbSyncSetup.runSyncAction("etb_extra_sync_action_sync_now", context);
                }
                if (dash.getIntent().getBooleanExtra("etb_extra_dash_as_popup", false)) {
                    dash.finish();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onBindContent() {

    }
}
