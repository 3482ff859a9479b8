/*
 * Keeps one process-wide wrapper around the support library's LocalBroadcastManager and forwards
 * receiver registration and sending to it. getInstance creates the wrapper lazily under the class
 * lock, so every caller shares the same underlying manager, and receivers registered through one
 * caller get intents sent through another.
 */
package com.ixlalor.jam.mobile.android.rest.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * In-process broadcasts, delivered on the main thread; hands on to support-v4's manager.
 */
public class LocalBroadcastManager {

    /**
     * Set once by the first getInstance call and reused for the rest of the process.
     */
    private static LocalBroadcastManager instance;

    private final android.support.v4.content.LocalBroadcastManager manager;

    private LocalBroadcastManager(final Context context) {
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
    }

    public static synchronized LocalBroadcastManager getInstance(final Context context) {
        if (instance == null) {
            // Built from the application context, not the caller's, so the singleton is not tied
            // to whichever activity or service asked first.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(final BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(final Intent intent) {
        // Returns whether any registered receiver matched the intent; the receivers themselves run
        // later, on the main thread.
        return manager.sendBroadcast(intent);
    }

    /**
     * Delivers at once, on the calling thread.
     */
    public void sendBroadcastSync(final Intent intent) {
        manager.sendBroadcastSync(intent);
    }
}
