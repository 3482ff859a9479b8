/*
 * Lets a running operation post progress; posting can throw PendingIntent.CanceledException.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import android.app.PendingIntent;

import java.io.Serializable;

public interface ProgressHandler {
	void postProgress(Serializable progress) throws PendingIntent.CanceledException;
}
