/*
 * Android bound service that creates an AccountAuthenticator in onCreate() and returns that
 * authenticator's binder from every onBind() call.
 */
package com.belvemex.onthejob;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class etbAccountAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        this.authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
