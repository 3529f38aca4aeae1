/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics SDK). No version on Maven Central
 * has all the members the app calls (none has onStartSession(Context, String)), so this plain
 * stand-in has just those members, and they send nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Analytics entry points; every call is accepted and dropped.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
    }
}
