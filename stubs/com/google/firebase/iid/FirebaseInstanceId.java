/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid). The served versions
 * (19.0.0 to 21.1.0) are built on AndroidX and clash with the support library 28 that this app
 * uses, so this plain stand-in has only the members the app calls. There is no Firebase service
 * here: asking for a token fails as it does on a device without one.
 */
package com.google.firebase.iid;

import java.io.IOException;

/**
 * The app instance's Firebase identity and its registration tokens.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        // Always hands back the one shared instance, unlike Firebase, where getInstance throws
        // IllegalStateException if the default FirebaseApp is not initialized.
        return INSTANCE;
    }

    /** Always fails: no Firebase service can issue a token in this build. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** No token was ever issued, so there is nothing to delete. */
    public void deleteToken(String authorizedEntity, String scope) throws IOException {
    }

    /** No instance id was ever issued, so there is nothing to delete. */
    public void deleteInstanceId() throws IOException {
    }
}
