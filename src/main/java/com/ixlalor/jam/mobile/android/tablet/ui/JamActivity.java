package com.ixlalor.jam.mobile.android.tablet.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.LocalBroadcastManager;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.JamApplication;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;
import com.ixlalor.jam.mobile.android.tablet.common.AppUtils;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;
import com.ixlalor.jam.mobile.android.tablet.common.PostOffice;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.PasscodeDialogFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProgressDialogFragment;

import java.security.GeneralSecurityException;

/**
 * Abstract class inherited by all activities that directly interact with Jam-Server.
 */
public abstract class JamActivity extends SherlockFragmentActivity implements JamEventHandler,
        PasscodeDialogFragment.PasscodeListener, PasscodeManager.PasscodeSetupListener,
        LoginDialogFragment.LoginListener {
    /**
     * Types of actions sent through messages.
     */
    public static enum MessageType {
        FILES_GO_TO_FOLDER,
        FILES_LOAD_FOLDER_CONTENT,
    };

    public static final int MSG_CATEGORY_FILES = 10;

    public static final int MSG_SUB_CAT_GO_TO_FOLDER = 11;
    public static final int MSG_SUB_CAT_LOAD_FOLDER_CONTENT = 12;

    /**
     * One static instance shared by every JamActivity in the process; getJamPostOffice returns
     * this same object from any subclass.
     */
    private static PostOffice postOffice = new PostOffice();

    /**
     * Starts false and is set to true only in onUserLeaveHint. Subclasses can read it after the
     * user has left through Home or a similar action.
     */
    protected boolean checkSecurityPoliciesOnResume = false;

    /**
     * Last known connectivity. It is set in onCreate, refreshed in onStart and updated by
     * onConnectivityChanged.
     */
    private boolean isInternetReachable;

    private BroadcastReceiver jamEventsReceiver;

    /**
     * Held only while a passcode prompt started by tryAccessingSecuredArea is pending. It is
     * cleared right after its single callback.
     */
    private SecuredAreaAccessListener secureAccessListener;

    public interface SecuredAreaAccessListener {
        /**
         * Called if access is granted.<br>
         * The {@link SecuredAreaAccessListener} is released just after this method is called.
         */
        void onAccessGranted();

        /**
         * Called if access is denied.<br>
         * The {@link SecuredAreaAccessListener} is released just after this method is called.
         */
        void onAccessDenied();
    }

    public PostOffice getJamPostOffice() {
        return postOffice;
    }

    public JamApplication getJamApplication() {
        return (JamApplication) getApplication();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event is reported to the policy manager.
        SecurityPolicyManager.getInstance(this).registerActivity();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        SecurityPolicyManager.getInstance(this).registerActivity();
        checkSecurityPoliciesOnResume = true;
        getJamApplication().onUserLeaveActivityHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so before any fragments saved in savedInstanceState are
        // recreated.
        Configuration.checkConfiguration(getApplicationContext());
        super.onCreate(savedInstanceState);

        // get pref
        KeysHolder.getInstance().getPreferences(this);

        isInternetReachable = AndroidUtils.isOnline(this);

        // One receiver serves two sources. The local broadcast manager delivers the disconnect
        // action and the system delivers connectivity changes. onStart and onStop register and
        // unregister it with both.
        jamEventsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("com.odrive.jam.USER_DISCONNECTED".equals(intent.getAction())) {
                    // The passcode dialog is removed before onUserDisconnected navigates home, so
                    // it is not left over the home screen.
                    cleanPasscode();
                    onUserDisconnected();
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    onConnectivityChanged(AndroidUtils.isOnline(JamActivity.this));
                }
            }
        };
        // Try to find now the password dialog fragment :
        final Fragment f = getSupportFragmentManager().findFragmentByTag("passcodeDialog");
        // A passcode dialog recreated from saved state is linked back to this new activity
        // instance so its callbacks reach it.
        if (f != null) {
            ((PasscodeDialogFragment) f).setPasscodeListener(this);
        }
        // A forced new PIN dialog recreated from saved state has lost its listener (and the PIN
        // typed before): the setup starts again. A cancellable one is the profile's, whose
        // security screen starts it again.
        final Fragment setup = getSupportFragmentManager().findFragmentByTag(PasscodeManager.CONFIG_PASSCODE_FRAG_TAG);
        if (setup != null && !((PasscodeDialogFragment) setup).isCancelable()) {
            PasscodeManager.setupPasscode(this, false, this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        final boolean isOnline = AndroidUtils.isOnline(this);
        // The receiver is registered only between onStart and onStop. A change that happened while
        // stopped is caught here and reported once.
        if (isOnline != isInternetReachable) {
            isInternetReachable = isOnline;
            onConnectivityChanged(isInternetReachable);
        } else {
            isInternetReachable = isOnline;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(jamEventsReceiver,
                new IntentFilter("com.odrive.jam.USER_DISCONNECTED"));
        registerReceiver(jamEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getJamApplication().onActivityResumed();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs in onPostResume, after the support fragments are resumed, because this sequence
        // shows dialog fragments.
        startResumeSequence();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the user is logged in and passcodes are active, tell the Passcode Manager that the app has been put in background.
        if (OperationServiceV2.getInstance().isAuthenticatedInApp() && isPasscodeProtectionEnabled()) {
            PasscodeManager.reportInactive(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(jamEventsReceiver);
        // Both registrations made in onStart must be undone here. A receiver left registered would
        // keep calling into a stopped activity.
        unregisterReceiver(jamEventsReceiver);

        SecurityPolicyManager.getInstance(this).onPause();

        Log.i("JamActivity", "JamActivity onStop");
        getJamApplication().onActivityPaused();
    }

    @Override
    public void onUserLogged(final User thisUser) {
        // Init for current user
        try {
            // A failure here only shows a toast, and storage and policy checks still run.
            // startResumeSequence finishes the activity on the same error.
            KeysHolder.getInstance().initForCurrentUser(this);
        } catch (GeneralSecurityException e) {
            Toast.makeText(this, "Error while initialising the Keys Holder : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
        // Init storage
        JamStorageManager.getInstance().init(this);
        checkSecurityPolicies();
    }

    /**
     * Called once the security policies have been checked. Default implementation does nothing.
     */
    public void setupActivity() {
    }

    public final boolean isInternetReachable() {
        return isInternetReachable;
    }

    @Override
    public void onConnectivityChanged(final boolean reachable) {
        isInternetReachable = reachable;
        // Rebuilds the options menu so items that depend on isInternetReachable are refreshed. The
        // toast is shown only when connectivity is lost.
        invalidateOptionsMenu();
        if (!reachable) {
            Toast.makeText(this, R.string.NO_INTERNET_ACCESS, Toast.LENGTH_SHORT).show();
        }
    }

    protected void onUserDisconnected() {
        // clear sync params.
        SynchronizationServiceHelper.clearSyncParemeters(this);

        // go back to the home activity, clearing history.
        final JamApplication app = (JamApplication) getApplication();
        // With CLEAR_TOP, if the home activity is already in the task, the activities above it are
        // finished instead of a new copy being stacked.
        startActivity(new Intent(this, app.getHomeActivityClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

    }

    /**
     * Authenticated: prepares keys and storage, then asks for a passcode or goes to
     * checkAuthentication. Not authenticated: a non-home activity redirects to home and finishes,
     * and the home activity shows the login dialog.
     */
    private void startResumeSequence() {
        if (OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            // Init for current user
            try {
                KeysHolder.getInstance().initForCurrentUser(this);
            } catch (GeneralSecurityException e) {
                Toast.makeText(this, "Error while initialising the Keys Holder : " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();
                // The activity cannot go on without the keys holder, so it is closed.
                finish();
                return;
            }
            // Init storage
            JamStorageManager.getInstance().init(this);
            // The outbox is cleared on every resume while authenticated.
            JamStorageManager.getInstance().clearOutbox();

            boolean isKHLocked;
            try {
                isKHLocked = KeysHolder.getInstance().isLocked();
            } catch (GeneralSecurityException e) {
                Toast.makeText(this, "E)rror while checking Keys Holder lock : " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();
                finish();
                return;
            }

            // A prompt is needed when the passcode policy requires it or the keys holder is
            // locked. The flow continues in onPasscodeKeyedIn, which calls checkAuthentication on
            // success, or goes on at once under a new passcode dialog.
            if (PasscodeManager.checkPasscodeNeeded(this) || isKHLocked) {
                // Secure area check : first check passcode
                if (PasscodeManager.isPasscodeSet(this)) {
                    // The flag here is the negation of isErasingEnabled. tryAccessingSecuredArea
                    // always passes true.
                    PasscodeManager.promptPasscode(this,
                            !PasscodeManager.isErasingEnabled(getApplicationContext()), this);
                } else {
                    // Need first to setup a passcode. The dialog cannot be cancelled and stays
                    // over the activity, set up below it as after an expired passcode.
                    PasscodeManager.setupPasscode(this, false, this);
                    checkAuthentication();
                }
            } else {
                checkAuthentication();
            }

        } else if (!AppUtils.isHomeActivity(this)) {
            // go to home page.
            Intent intent = new Intent(getBaseContext(), getJamApplication().getHomeActivityClass());
            startActivity(intent);
            // Finished so that Back does not return to a screen that needs a logged-in user.
            finish();
        } else {
            // activity is already the home: display login.
            presentLoginDialog();
        }
    }

    /**
     * <ul>
     * <li>If not authenticated yet with server : Try reconnect to sever then set app up
     * <li>Else : just set app up
     * </ul>
     */
    private void checkAuthentication() {
        // Reconnects only when not authenticated with the server and online. Offline, the policies
        // are checked without reconnecting.
        if (!OperationServiceV2.getInstance().isAuthenticatedWithServer() && AndroidUtils.isOnline(this)) {
            // not authenticated with server : reconnect
            connectWithServer();
        } else {
            // Check Policies then setup activity
            checkSecurityPolicies();
        }
    }

    /**
     * Reconnects with the server, then checks the security policies.
     */
    private void connectWithServer() {
        OperationServiceV2.getInstance().connectWithServer(new BaseOperationResultListener<User>(this) {
            @Override
            public void operationFinished(final Operation request, final User result) {
                super.operationFinished(request, result);
                checkSecurityPolicies();
            }

            @Override
            public void operationFailed(final Operation request, final OperationException operationException) {
                // The toast is always shown. When online, disconnect always follows, after super
                // handles code 2. Offline, only super handles the failure.
                Toast.makeText(JamActivity.this, R.string.AUTH_FAILED, Toast.LENGTH_SHORT).show();
                // parse error code
                if (AndroidUtils.isOnline(JamActivity.this)) {
                    if (operationException.getCode() == 2) {
                        // Invalid user credentials : super method will manage and disconnect
                        super.operationFailed(request, operationException);
                    }
                    // make sure the forceWipeOnDisconnect policy is applied
                    final boolean forceWipe = SecurityPolicyManager.getInstance(JamActivity.this).isPolicyEnable(
                            "POLICY_FORCE_WIPE_ON_DISCONNECT");
                    // Wipes only if the POLICY_FORCE_WIPE_ON_DISCONNECT policy is enabled.
                    OperationServiceV2.getInstance().disconnect(null, forceWipe);
                } else {
                    super.operationFailed(request, operationException);
                }
            }
        });
    }

    private void checkSecurityPolicies() {
        // Both callbacks dismiss this dialog. They post their work with runOnUiThread, so the
        // manager may call them from any thread.
        showProgressDialog();
        final SecurityPolicyManager.SecurityPolicyManagerListener callback = new SecurityPolicyManager.SecurityPolicyManagerListener() {
            @Override
            public void allPoliciesChecked() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss progress dialog
                        dismissProgressDialog();
                        // Setup activity
                        setupActivity();
                    }
                });
            }

            @Override
            public void disconnect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        AppUtils.forceDisconnect(JamActivity.this);
                    }
                });
            }
        };
        // Online, the policies are refreshed before checking. Offline, they are checked without a
        // refresh.
        if (AndroidUtils.isOnline(this)) {
            // Check policies
            SecurityPolicyManager.getInstance(this).refreshAndCheckPolicies(callback);
        } else {
            SecurityPolicyManager.getInstance(this).checkPolicies(callback);
        }
    }

    private void showProgressDialog() {
        // Show progress dialog
        ProgressDialogFragment f = ((ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "progressDialog"));
        // An existing dialog with this tag is dismissed first, so at most one progress dialog is
        // shown.
        if (f != null) {
            f.dismiss();
        }
        f = new ProgressDialogFragment();
        f.show(getSupportFragmentManager(), "progressDialog");
    }

    private void dismissProgressDialog() {
        final ProgressDialogFragment f = ((ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "progressDialog"));
        if (f != null) {
            f.dismiss();
        }
    }

    private void presentLoginDialog() {
        // user is not logged.
        final View splashScreen = findViewById(R.id.splashscreen);
        if (splashScreen != null) {
            splashScreen.setVisibility(View.VISIBLE);
        }

        // hide action bar
        getSupportActionBar().hide();

        // display login form.
        AppUtils.showLoginDialog(this, this);
    }

    private void cleanPasscode() {
        // clean fragment PASSCODE
        final Fragment previousPasscodeDialog = getSupportFragmentManager().findFragmentByTag("passcodeDialog");
        // Removed only if still attached. A dialog already being dismissed is left alone.
        if ((previousPasscodeDialog != null) && previousPasscodeDialog.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(previousPasscodeDialog).commit();
        }
    }

    public boolean isPasscodeProtectionEnabled() {
        // Passcode protection counts only while the user is authenticated in the app.
        return OperationServiceV2.getInstance().isAuthenticatedInApp() ? PasscodeManager
                .isSecurityPasscodeEnabled(this) : false;
    }

    @Override
    public void passcodeSetUpConfirmed() {
        if (secureAccessListener != null) {
            secureAccessListener.onAccessGranted();
            secureAccessListener = null;
        }
    }

    @Override
    public void passcodeSetUpCancelled() {
        if (secureAccessListener != null) {
            secureAccessListener.onAccessDenied();
            secureAccessListener = null;
        }
    }

    /**
     * Test if the user has entered a valid passcode. <br>
     * If the passcode is valid :
     * <ul>
     * <li>Generate a protection key (if not done yet) for the current user and unlock it
     * <li>grant access to the waiting secured area listener, if any, then check authentication.
     * </ul>
     */
    @Override
    public boolean onPasscodeKeyedIn(final PasscodeDialogFragment sender, final String passcode) {
        // Returns true when the passcode is valid, even if the key setup below failed and only
        // showed a toast. Returns false on a wrong passcode or when the failure limit is reached.
        boolean result = true;
        try {
            if (PasscodeManager.isPasscodeValid(this, passcode)) {
                // Passcode ok
                KeysHolder keysHolder = KeysHolder.getInstance();
                // Generate protection key if not done yet
                if (!keysHolder.hasProtectionKey()) {
                    try {
                        keysHolder.setupProtectionWithPassword(passcode);
                    } catch (GeneralSecurityException e) {
                        Toast.makeText(this, "Error while setting password : " + e.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    try {
                        // check if KH is locked
                        if (keysHolder.isLocked()) {
                            // unlock
                            keysHolder.unlockProtection(passcode);
                        }
                    } catch (GeneralSecurityException e) {
                        Toast.makeText(this, "Error while setting password : " + e.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // The waiting listener is granted access before any renewal prompt or
                // authentication, then released.
                if (secureAccessListener != null) {
                    secureAccessListener.onAccessGranted();
                    secureAccessListener = null;
                }
                // Check if a new password is needed
                if (PasscodeManager.isPasscodeExpired(this)) {
                    // Expiry opens the setup dialog, and checkAuthentication still runs just
                    // after.
                    PasscodeManager.setupPasscode(this, false, this);
                }
                checkAuthentication();
            } else if (PasscodeManager.isErasingEnabled(this)) {
                // With erasing enabled, the subtitle includes the current number of failures.
                sender.setSubtitle(getString(R.string.INVALID_PIN_WITH_NB_FAILURES,
                        PasscodeManager.numberOfPasscodeFailures(this)));
                result = false;
            } else {
                sender.setSubtitle(getString(R.string.PIN_INVALID));
                result = false;
            }
        } catch (final PasscodeManager.MaxPasscodeFailuresReached e) {
            // The failure limit denies the pending listener, then disconnects with a wipe.
            if (secureAccessListener != null) {
                secureAccessListener.onAccessDenied();
                secureAccessListener = null;
            }
            erasaUserData();
            result = false;
        }
        return result;
    }

    @Override
    public void onPasscodeCancelled(final PasscodeDialogFragment sender) {
        if (secureAccessListener != null) {
            secureAccessListener.onAccessDenied();
            secureAccessListener = null;
        }
    }

    private final void erasaUserData() {
        Toast.makeText(this, R.string.DISCONNECTED, Toast.LENGTH_SHORT).show();
        // true forces the wipe whatever the policy says.
        OperationServiceV2.getInstance().disconnect(null, true);
    }

    /**
     * Call this method to warn the activity that we are going to need to access some secured data.
     * 
     * If the activity is protected by passcode protection, the returned value will be <b>false</b>.<br>
     * This means that the SecuredAreaAccessListener will be released as soon as we get the result about the passcode being entered or
     * not.<br>
     * If the SecuredAreaAccessListener is not <b>null</b>, its 'onAccessGranted' method will be called if the passcode is entered,
     * otherwise its 'onAccessDenied'.
     * 
     * If passcode protection is not active, the returned value will be <b>true</b>.<br>
     * This means that we can consider that we have direct access to the secure area. <br>
     * The listener will not be kept, neither notified.
     */
    public boolean tryAccessingSecuredArea(final SecuredAreaAccessListener sec) {
        // With protection on, the listener is stored and notified once when the prompt ends.
        // Without protection, true is returned and the listener is ignored.
        if (isPasscodeProtectionEnabled()) {
            secureAccessListener = sec;
            if (PasscodeManager.isPasscodeSet(this)) {
                PasscodeManager.promptPasscode(this, true, this);
            } else {
                PasscodeManager.setupPasscode(this, false, this);
            }
            return false;
        }
        return true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Implicit intents have no component. Only explicit intents to this package notify the
        // application.
        if (intent.getComponent() != null) {
            final String packageName = intent.getComponent().getPackageName();
            if (TextUtils.equals(packageName, getPackageName())) {
                getJamApplication().startingInternalActivity();
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The Bundle overload exists from API 16. It applies the same check as the two-argument form.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (intent.getComponent() != null) {
            final String packageName = intent.getComponent().getPackageName();
            if (TextUtils.equals(packageName, getPackageName())) {
                getJamApplication().startingInternalActivity();
            }
        }
        super.startActivityForResult(intent, requestCode, options);
    }
}
