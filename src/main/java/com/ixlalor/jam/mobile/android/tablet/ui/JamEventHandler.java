package com.ixlalor.jam.mobile.android.tablet.ui;

/**
 * Interface which centralizes the event listeners.
 */
public interface JamEventHandler {
    /**
     * Called when the network connectivity of the device changes.
     */
    void onConnectivityChanged(final boolean reachable);
}
