/*
 * Re-arms automatic synchronization when the broadcast arrives. If auto sync is on, it reschedules
 * at the stored next date, or from the current time when no date is stored. If auto sync is off,
 * it does nothing.
 */
package com.ixlalor.jam.mobile.android.tablet.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;

import java.text.DateFormat;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (SynchronizationServiceHelper.isAutoSyncEnabled(context)) {
            final Date nextSyncDate = SynchronizationServiceHelper.getNextAutoSyncDate(context);
            // A missing date while auto sync is on means no schedule exists, so a fresh one is
            // computed from the current time.
            if (nextSyncDate == null) {
                JamLogger.w(this, "Auto sync is enabled but there is no scheduled sync. Set a new from now");
                SynchronizationServiceHelper.scheduleNextAutoSync(context);
            }
            else {
                JamLogger.v(this, "Reprogramm auto sync at : "
                        + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(nextSyncDate));
                SynchronizationServiceHelper.scheduleAutoSyncToDate(nextSyncDate, context);

            }
        }
    }

}
