/*
 * Starts the sync action named in the alarm intent's extra through etbSyncService.startSyncAction,
 * and ignores broadcasts that carry no action.
 */
package com.belvemex.onthejob.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


public class etbSyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String syncAction = intent.getStringExtra("etb_extra_sync_action");
        if (syncAction != null) {
            etbSyncService.startSyncAction(context, syncAction);
        }
    }
}
