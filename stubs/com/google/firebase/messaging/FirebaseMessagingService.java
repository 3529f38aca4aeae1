/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging). The
 * served versions (20.0.1 and later) are built on AndroidX and clash with the support library 28
 * that this app uses, so this plain stand-in has only the members the app overrides. Nothing
 * delivers Firebase messages or tokens to it: push messages do not arrive in this build.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push-message service.
 */
public class FirebaseMessagingService extends Service {

    /** Called with a new registration token. */
    public void onNewToken(String token) {
    }

    /** Called with each received message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
