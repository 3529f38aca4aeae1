/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging). The served
 * versions are built on AndroidX and clash with the support library 28 that this app uses, so
 * this plain stand-in has only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message: the sender and the string payload, read from the message bundle.
 */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** Every string entry of the message except "from". */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" is left out here, while Firebase's getData also drops reserved entries
            // such as keys starting with "google.".
            if (value instanceof String && !key.equals("from")) data.put(key, (String) value);
        }
        return data;
    }
}
