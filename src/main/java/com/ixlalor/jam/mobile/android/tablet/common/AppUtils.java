package com.ixlalor.jam.mobile.android.tablet.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.JamApplication;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;

/**
 * Lint is silenced for Honeycomb-only calls here; the SDK checks in getAlertDialogTheme and
 * disconnect keep older devices off those calls.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppUtils {

    public static final String LOGIN_FRAGMENT_TAG = "loginDialog";

    public static int getAlertDialogTheme() {
        // The Holo branch returns a theme constant for the themed AlertDialog.Builder constructor.
        // The style resource is returned only below Honeycomb.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_DARK : android.R.style.Theme_DeviceDefault_Dialog;
    }

    /**
     * Called by the disconnection to finish all the current treatment, the final disconnection and reset of the
     * SharedPreference.
     * 
     * @param context
     *            the current context
     */
    public static void forceDisconnect(Context context) {
        // Stop the running sync and the next auto sync
        if (SynchronizationServiceHelper.isSyncRunning(context)) {
            // Both cancels run only while a sync is running. If no sync is running, a scheduled
            // auto sync is left as it is.
            SynchronizationServiceHelper.cancelNextAutoSync(context);
            SynchronizationServiceHelper.cancelSync(context);
        }

        // Display info to the user
        Toast.makeText(context, R.string.DISCONNECTED, Toast.LENGTH_SHORT).show();

        // Read the login settings to restore them after the disconnection
        final SharedPreferences prefs = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        // These values are read before disconnect so the editor can write them back afterwards.
        // Whatever disconnect does to these keys, they end up with these values. Defaults are
        // empty strings, and true for SSL.
        final String login = prefs.getString("PREF_LOGIN_LOGIN", "");
        final String workspace = prefs.getString("PREF_LOGIN_WORKSPACE", "");
        final boolean useSSL = prefs.getBoolean("PREF_LOGIN_USE_SSL", true);
        final String server = prefs.getString("PREF_LOGIN_SERVER", "");

        // When this policy is on, the cache is wiped without asking the user.
        final boolean forceWipe = SecurityPolicyManager.getInstance(context).isPolicyEnable(
                "POLICY_FORCE_WIPE_ON_DISCONNECT");

        // In the dialog path nothing is disconnected until a button is pressed. Dismissing with
        // Back calls neither listener, so the session stays open.
        if (forceWipe) {
            // Disconnect and delete all cache data
            OperationServiceV2.getInstance().disconnect(null, forceWipe);

            // Keep user preferences
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_LOGIN_LOGIN", login);
            editor.putString("PREF_LOGIN_WORKSPACE", workspace);
            editor.putString("PREF_LOGIN_SERVER", server);
            editor.putBoolean("PREF_LOGIN_USE_SSL", useSSL);
            // commit() writes synchronously, so the login fields are stored before this returns.
            editor.commit();
        }
        else {
            // Let the user decide to wipe or no the data
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.CONFIRM_WIPE_USER_DATA);
            // "No" disconnects but keeps the cache; "OK" disconnects and wipes it. Both restore
            // the same login fields.
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disconnect but keep all cache data
                    OperationServiceV2.getInstance().disconnect(null, false);

                    // Keep user preferences
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_LOGIN_LOGIN", login);
                    editor.putString("PREF_LOGIN_WORKSPACE", workspace);
                    editor.putString("PREF_LOGIN_SERVER", server);
                    editor.putBoolean("PREF_LOGIN_USE_SSL", useSSL);
                    editor.commit();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disconnect and delete all cache data
                    OperationServiceV2.getInstance().disconnect(null, true);

                    // Keep user preferences
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_LOGIN_LOGIN", login);
                    editor.putString("PREF_LOGIN_WORKSPACE", workspace);
                    editor.putString("PREF_LOGIN_SERVER", server);
                    editor.putBoolean("PREF_LOGIN_USE_SSL", useSSL);
                    editor.commit();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * Disconnect the current user by the ask of the user. The user is asked to confirm the disconnection.
     * 
     * @param context
     *            the current context
     */
    public static void disconnect(final Context context) {

        final AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The two-argument Builder constructor exists only from Honeycomb on.
            builder = new AlertDialog.Builder(context, AppUtils.getAlertDialogTheme());
        }
        else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.CONFIRM_DISCONNECT);
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // forceDisconnect may open a second dialog, asking whether to wipe data.
                AppUtils.forceDisconnect(context);
            }
        });

        builder.show();

    }

    public static Fragment showLoginDialog(SherlockFragmentActivity fromActivity, LoginDialogFragment.LoginListener listener) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. An already shown login dialog is reused.
        Fragment prev = fromActivity.getSupportFragmentManager().findFragmentByTag(AppUtils.LOGIN_FRAGMENT_TAG);
        // Only one login dialog is kept per tag. If one exists it is returned as is, and the
        // listener passed here is not attached to it.
        if (prev == null) {
            FragmentTransaction ft = fromActivity.getSupportFragmentManager().beginTransaction();
            JamApplication jamApplication = ((JamApplication)fromActivity.getApplication());
        	// The fragment instance comes from the application, so repeated calls reuse the same
        	// object.
        	LoginDialogFragment newFragment = jamApplication.getLoginDialogFragment();
        	newFragment.setLoginListener(listener);
			newFragment.show(ft, LOGIN_FRAGMENT_TAG);

            prev = newFragment; 
        }

        return prev;
    }

    /**
     * Check if the activity is the current home activity define in {@link JamApplication}.
     * 
     * @param activity
     *            the activity to test
     * @return true if the activity is the main activity
     */
    public static boolean isHomeActivity(final Activity activity) {
        // This is an exact class match, so a subclass of the home activity returns false.
        return ((JamApplication)activity.getApplication()).getHomeActivityClass().equals(activity.getClass());
    }
}
