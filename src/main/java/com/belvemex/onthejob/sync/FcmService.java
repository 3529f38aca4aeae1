/*
 * Handles Firebase messaging callbacks. A refreshed token is handed to
 * FcmDeviceRegistrar.handleNewToken, which registers it again only when it differs from the stored
 * one and sync is set up. A data message whose "message" starts with a chat delivery or chat read
 * prefix is queued and processed in the background. Any other message triggers a sync request.
 */
package com.belvemex.onthejob.sync;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

	public FcmService() {
		Log.e("FcmService", "FcmService started");
	}
	@Override
	public void onNewToken(String r) {
		Log.e("FcmService", "onNewToken(): registrationToken: " + r);

		FcmDeviceRegistrar.handleNewToken(this, r);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// The result of this call is never used; only getData() supplies the payload map read below.
		remoteMessage.getFrom();
		Map<String, String> payload = remoteMessage.getData();
		// Missing keys give null, and a null message falls through to the sync request.
		String sender = payload.get("sender");
		String msg = payload.get("message");

		Log.e("FcmService", "onMessageReceived() sender : " + sender + "   message: " + msg);
		// Asynch processing of chat messages:
		if (msg != null && (msg.startsWith(ServerConsts.CHAT_DELIVERY) || msg.startsWith(ServerConsts.CHAT_READ)))  {
			ChatUtils.storeC2dmMessage(this, sender, msg);
			ChatUtils.processC2dmQueueInBackground(this);
		} else {
			etbSyncService.requestSync(this, "etb_extra_sync_action_c2dm_receive");
		}
	}

}
