/*
 * Sets up app-wide services when the process starts, re-arms any stored auto-sync alarm, and
 * installs a crash handler that interrupts background operations before passing the exception to
 * the previous default handler. Listeners for low memory are held weakly, and references whose
 * listener was collected are pruned during unregister and dispatch. Activity transitions are
 * tracked with flags so that a pause caused by moving between this app's own activities is
 * ignored. After a user-leave hint, a pause clears user data and locks keys; any other pause locks
 * keys only when the app's task reports no running activities.
 */
package com.ixlalor.jam.mobile.android.tablet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.text.TextUtils;

import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JamApplication extends Application {

    public interface OnLowMemoryListener {
        public void onLowMemoryReceived();
    }

    /**
     * Weak references let listeners be garbage collected without unregistering, and cleared
     * entries are removed lazily.
     */
    private List<WeakReference<OnLowMemoryListener>> lowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();

    /**
     * Set by startingInternalActivity and cleared once both a pause and a resume have been seen,
     * whichever arrives first; switchPaused and switchResumed record which of the two has arrived.
     */
    private boolean switchingToInternalActivity = false;
    private boolean userLeavingApplication;

    private boolean switchPaused, switchResumed;

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {

        PasscodeManager.init(getApplicationContext());

        // The returned instance is not kept; the call is made only to obtain the singleton with
        // the base context.
        RestProcessor.getInstance(getBaseContext());

        // schedule next sync
        if (SynchronizationServiceHelper.isAutoSyncEnabled(this)) {
            final Date d = SynchronizationServiceHelper.getNextAutoSyncDate(this);
            // A null date means no next sync was stored (the preference read as 0), so no alarm is
            // set.
            if (d != null) {
                // auto sync is enabled, schedule it again to the stored date
                SynchronizationServiceHelper.scheduleAutoSyncToDate(d, this);
            }
        }

        super.onCreate();
        // The previous default is captured before being replaced so the new handler can delegate
        // to it after interrupting background services.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        final Thread.UncaughtExceptionHandler appHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {

                OperationServiceV2.getInstance().interruptBackgroundServices();

                defaultHandler.uncaughtException(thread, ex);
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    public Class<? extends Activity> getHomeActivityClass() {
        return GlobalActivity.class;
    }

    public LoginDialogFragment getLoginDialogFragment() {
        return new LoginDialogFragment();
    }

    public Class<? extends SynchronizationIntentService> getSynchronizationService() {
        return SynchronizationIntentService.class;
    }

    public void registerOnLowMemoryListener(OnLowMemoryListener lowMemoryListener) {
        if (lowMemoryListener != null) {
            lowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(lowMemoryListener));
        }
    }

    public void unregisterOnLowMemoryListener(OnLowMemoryListener lowMemoryListener) {
        if (lowMemoryListener != null) {
            // The index advances only when nothing is removed, because remove(i) shifts the next
            // entry into slot i; every matching entry and every cleared reference is dropped.
            for (int i = 0; i < lowMemoryListeners.size();) {
                final OnLowMemoryListener storedListener = lowMemoryListeners.get(i).get();
                if (storedListener == null || storedListener == lowMemoryListener) {
                    // listener has already been garbage collected so we will remove the wr
                    // listener must be removed
                    lowMemoryListeners.remove(i);
                    continue;
                }
                ++i;
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Cleared references are dropped the same way, and live listeners are notified in
        // registration order.
        for (int i = 0; i < lowMemoryListeners.size();) {
            final OnLowMemoryListener listener = lowMemoryListeners.get(i).get();
            if (listener == null) {
                lowMemoryListeners.remove(i);
                continue;
            }
            listener.onLowMemoryReceived();
            ++i;
        }

    }

    /**
     * Call before starting one of this app's activities. For example, pause then resume sets
     * switchPaused, and the resume then ends the switch; resume then pause ends it the other way
     * round.
     */
    public void startingInternalActivity() {
        switchingToInternalActivity = true;
        switchPaused = false;
        switchResumed = false;
    }

    public void onUserLeaveActivityHint() {
        if (!switchingToInternalActivity) {
            userLeavingApplication = true;
        }
    }

    public void onActivityResumed() {
        if (switchingToInternalActivity) {
            switchResumed = true;
            if (switchPaused) {
                switchingToInternalActivity = false;
            }
        }
    }

    public void onActivityPaused() {
        if (switchingToInternalActivity) {
            switchPaused = true;
            // we are switching to an internal activity, so we will receive onPause from the current
            // activity and onResume from the next one. We want to ignore this onPause.
            if (switchResumed) {
                switchingToInternalActivity = false;
            }
        } else {
            // Outside a switch, a pause that follows a user-leave hint clears data and locks keys,
            // then resets the hint flag.
            if (userLeavingApplication) {
                // user was leaving the application so we clear all user data
                JamStorageManager.getInstance().clearUserData();
                // and lock the keys
                KeysHolder.getInstance().lockKeys();
                userLeavingApplication = false;
            } else {
                if (getRunningActivities() == 0) {
                    KeysHolder.getInstance().lockKeys();
                }
            }
        }
    }

    /**
     * Asks for all running tasks and returns numRunning of the first task whose base activity
     * belongs to this package, or 0 when no such task exists.
     */
    public int getRunningActivities() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        ActivityManager.RunningTaskInfo taskInfo = null;

        for (final ActivityManager.RunningTaskInfo currentTaskInfo : taskInfoList) {
            if (TextUtils.equals(currentTaskInfo.baseActivity.getPackageName(), getPackageName())) {
                taskInfo = currentTaskInfo;
                break;
            }
        }

        return taskInfo == null ? 0 : taskInfo.numRunning;
    }

}
