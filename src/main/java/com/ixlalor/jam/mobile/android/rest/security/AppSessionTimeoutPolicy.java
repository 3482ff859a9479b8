/*
 * Makes the user enter their password again after a configured period of inactivity.
 * setupWithOptions parses the ISO 8601 duration from "timeoutDisconnect" and caches it as an
 * option. applyPolicy compares the last-activity timestamp in shared preferences against that
 * duration, then either prompts for the password or starts monitoring. Monitoring writes the
 * current time and arms a one-shot Timer that prompts when it fires, and onUserInteraction re-arms
 * it. pause saves the timestamp and stops the timer, so the next applyPolicy measures the time
 * spent away.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.utils.DurationUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Security Policy that asks the user for the password again after a certain amount of inactivity.
 * The policy consumes the 'timeoutDisconnect' property on the config options section.
 */
public class AppSessionTimeoutPolicy extends
        SecurityPolicy {
    /**
     * Set only while an expired-session prompt from applyPolicy is pending, and cleared after a
     * successful reauthentication; prompts raised by the timer find it null and notify nobody.
     */
    private SecurityPolicyListener listener;
    /**
     * Preferences key for the last activity time, in epoch milliseconds.
     */
    private static final String LAST_ACTIVITY_TIME = "LAST_ACTIVITY_TIME";
    /**
     * Option key under which the parsed duration is cached as a decimal string, read back by
     * getSessionDuration.
     */
    private static final String APP_SESSION_DURATION = "APP_SESSION_DURATION";
    /**
     * Replaced rather than reused by scheduleTimer, since a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer timer;
    private TimerTask timeoutTask;
    /**
     * Tracked so stopMonitoring can dismiss an open prompt; either button clears it.
     */
    private AlertDialog passwordDialog;

    public AppSessionTimeoutPolicy() {
        super("POLICY_APP_SESSION_TIMEOUT");
    }

    @Override
    public void setupWithOptions(Map<String, Option> options, SecurityPolicyListener listener,
            Context context) {
        Option timeoutOption = options.get("timeoutDisconnect");
        // only enable policy if we have something that looks like an interval
        // timeout string
        String timeoutString = null;
        boolean policyEnabled = false;
        if (timeoutOption != null) {
            timeoutString = timeoutOption.getValue();
        }
        if (!TextUtils.isEmpty(timeoutString)) {
            long duration = DurationUtils.getDurationFromISO8601(timeoutString);
            // Only a strictly positive duration enables the policy; otherwise setEnabled(false)
            // also drops any duration cached by an earlier setup.
            if (duration > 0) {
                policyEnabled = true;
                // cache duration
                storeOption(APP_SESSION_DURATION, Long.toString(duration), true);
            }
        }
        // The override below stops monitoring and clears the cached duration and stored timestamp
        // when given false.
        setEnabled(policyEnabled);
        setForced(true);
        listener.policySetupComplete(this);
    }

    @Override
    public void applyPolicy(SecurityPolicyListener listener, Context context) {
        long sessionDuration = getSessionDuration();
        // Zero is what getSessionDuration returns when no duration is cached.
        if (sessionDuration == 0) {
            // means we don't have a duration available yet,
            // nothing to monitor
            listener.policyChecked(this);
            return;
        }
        // first check when the last activity was recorded
        SharedPreferences sharedPref = context.getSharedPreferences(
                "IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        long lastActivityTime = sharedPref.getLong(LAST_ACTIVITY_TIME, 0);
        long now = System.currentTimeMillis();
        long diff = now - lastActivityTime;
        // A timestamp of 0 means none is stored yet, so a first run starts monitoring instead of
        // prompting. Example: with a 300000 ms duration and the last activity 400000 ms ago, diff
        // exceeds the duration and the prompt is shown; a diff exactly equal does not expire.
        if (lastActivityTime > 0 && diff > sessionDuration) {
            // time elapsed, need to reauthenticate
            this.listener = listener;
            promptForPasswordOnUIThread(context);
        }
        else {
            startMonitoring(context);
            listener.policyChecked(this);
        }
    }

    @Override
    public void setEnabled(boolean policyEnabled) {
        super.setEnabled(policyEnabled);
        if (!policyEnabled) {
            stopMonitoring();
            // remove cached info
            removeOption(APP_SESSION_DURATION);
            // setEnabled receives no context, so the manager's context is used to reach the same
            // preferences file.
            SharedPreferences sharedPref = SecurityPolicyManager.getInstance().getContext()
                    .getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.remove(LAST_ACTIVITY_TIME);
            edit.commit();
        }
    }

    private long getSessionDuration() {
        String durationStr = getOptionValue(APP_SESSION_DURATION);
        // setupWithOptions stores the value with Long.toString, so parseLong reads it back
        // unchanged.
        long duration = durationStr == null ? 0 : Long.parseLong(durationStr);
        return duration;
    }

    /**
     * Each interaction refreshes the stored timestamp and restarts the countdown from the full
     * duration.
     */
    public void onUserInteraction(Context context) {
        registerActivity(context);
        scheduleTimer(context);
    }

    private void startMonitoring(Context context) {
        // save first activity timestamp and start timer
        registerActivity(context);
        scheduleTimer(context);

    }

    /**
     * Leaves the stored timestamp in place, so pause can keep it for the next applyPolicy.
     */
    private void stopMonitoring() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
    }

    private void promptForPasswordOnUIThread(final Context context) {
        new NullPointerException().printStackTrace();
        // schedule the dialog to be displayed on the UI thread;
        // nothing is shown if the context is not an activity
        if (Activity.class.isAssignableFrom(context.getClass())) {
            Activity a = (Activity) context;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promptForPassword(context);
                }
            });
        }
    }

    private void promptForPassword(final Context context) {
        final EditText password = new EditText(context);
        // Combining the text class with the password variation hides the typed characters.
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Votre session a expir\u00e9. Veuillez rentrer votre mot de passe");
        builder.setView(password);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A wrong password makes tryReauthenticate queue the dialog again.
                        tryReauthenticate(context, password.getText().toString());
                        passwordDialog = null;
                    }
                });
        builder.setNegativeButton("Disconnect",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordDialog = null;
                        SecurityPolicyManager.getInstance().disconnectUser();
                    }
                });
        passwordDialog = builder.create();
        passwordDialog.show();
    }

    private void tryReauthenticate(final Context context, final String passwordString) {
        // On success startMonitoring restarts the countdown from the current time.
        if (OperationServiceV2.getInstance().isPasswordValid(passwordString)) {
            startMonitoring(context);
            if (listener != null) {
                listener.policyChecked(AppSessionTimeoutPolicy.this);
                listener = null;
            }
        }
        else {
            // display dialog again
            promptForPasswordOnUIThread(context);
        }
    }

    public void registerActivity(Context context) {
        long lastActivityTime = System.currentTimeMillis();
        // store current time
        SharedPreferences prefs = context.getSharedPreferences(
                "IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(LAST_ACTIVITY_TIME, lastActivityTime);
        edit.commit();
    }

    private void scheduleTimer(final Context context) {
        // always reschedule timer, but first kill instance if in progress
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            timeoutTask = null;
        }
        long duration = getSessionDuration();
        // With no cached duration no timer is armed.
        if (duration != 0) {
            timeoutTask = new TimerTask() {

                @Override
                public void run() {
                    // timed out, prompt user for credentials
                    promptForPasswordOnUIThread(context);
                }
            };
            timer = new Timer("JamSessionTimeout");
            // The task runs once, after duration milliseconds, on the Timer's own thread, which is
            // why it goes through promptForPasswordOnUIThread.
            timer.schedule(timeoutTask, duration);
        }
    }

    @Override
    public void pause(Context context) {
        super.pause(context);
        // prevent auto-logout in the background
        // save last activity timestamp
        registerActivity(context);
        stopMonitoring();

    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the timestamp makes the next applyPolicy start monitoring instead of prompting;
        // the cached duration stays.
        stopMonitoring();
        SharedPreferences sharedPref = SecurityPolicyManager.getInstance().getContext()
                .getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.remove(LAST_ACTIVITY_TIME);
        edit.commit();
    }
}
