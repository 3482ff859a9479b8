/*
 * Drives the app through login, logout, reconnection and disconnection under Robolectric, against
 * a StubServer that setUp starts on the unchanged stubs/server/data folder. Each test launches the
 * app through AppDriver and uses its login helpers. The private helpers answer AlertDialogs only
 * after checking their message, replace the activity with the home intent a disconnect starts, and
 * rebuild process state. Alerts are found through ShadowAlertDialog, so assertAlert resets it
 * after each check to keep later lookups from seeing an old dialog.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.SecureUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.ProfileAccountEditActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Session jobs from the app's start, against the stand-in: logging in and its errors, leaving
 * the login, reconnecting on resume, logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // No options are patched here; every test gets its own server and a new storage folder.
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data")));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void aContactLogsInWithTheIvecoFormAndGetsNoSharingsNorAddressBook() throws Exception {
        FragmentActivity activity = app.launch();
        View form = app.dialogView("loginDialog");
        // The form shows a preset workspace, the default server and an SSL box that is checked but
        // disabled.
        assertEquals("iveco", text(form, R.id.editTxtWorkspace));
        assertEquals(activity.getString(R.string.SERVER_URL), text(form, R.id.editTxtServer));
        CheckBox ssl = (CheckBox) form.findViewById(R.id.useSSL);
        assertTrue(ssl.isChecked());
        assertFalse(ssl.isEnabled());

        app.logIn("asmith", "secret", "ws1");

        assertEquals(3, ((SherlockFragmentActivity) activity).getSupportActionBar().getTabCount());
        SharedPreferences prefs = prefs();
        assertEquals("asmith", prefs.getString("PREF_LOGIN_LOGIN", null));
        assertEquals("ws1", prefs.getString("PREF_LOGIN_WORKSPACE", null));
        assertEquals("127.0.0.1:" + app.server.httpPort(), prefs.getString("PREF_LOGIN_SERVER", null));
        // The default of true makes this pass only when false was stored.
        assertFalse(prefs.getBoolean("PREF_LOGIN_USE_SSL", true));
    }

    @Test
    public void loginErrorsAreShownAndTheDialogStays() throws Exception {
        FragmentActivity activity = app.launch();

        // An empty password is refused without the server, so the alert is there after idling. The
        // next three errors need the server's answer, so awaitAlert waits for an alert that is not
        // a progress dialog.
        app.submitLogin("jdoe", "", "ws1");
        assertAlert(activity, R.string.FILL_ALL_FIELDS);

        app.submitLogin("jdoe", "wrong", "ws1");
        awaitAlert(activity, R.string.WRONG_LOGIN_PASSWORD);

        app.submitLogin("jdoe", "secret", "nowhere");
        awaitAlert(activity, R.string.BAD_WORKSPACE);

        app.submitLogin("blocked", "secret", "ws1");
        awaitAlert(activity, R.string.ACCOUNT_SUSPENDED);

        // With no active network the alert appears without waiting; after all five errors the
        // login dialog is still present and nothing is authenticated.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                null);
        app.submitLogin("jdoe", "secret", "ws1");
        assertAlert(activity, R.string.NO_INTERNET_ACCESS);

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
    }

    @Test
    public void backOnTheLoginClosesTheApp() throws Exception {
        // Pressing back on the login dialog must finish the activity.
        FragmentActivity activity = app.launch();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).getDialog()
                .onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgottenPasswordOpensTheWorkspaceRecoveryPage() throws Exception {
        FragmentActivity activity = app.launch();
        View form = app.dialogView("loginDialog");
        ((EditText) form.findViewById(R.id.editTxtWorkspace)).setText("");
        // An empty workspace gives an alert instead of a browser; with ws1 filled in, the next
        // started intent is ACTION_VIEW with workspace=ws1 in its data.
        form.findViewById(R.id.txtViewForgottenPwd).performClick();
        assertAlert(activity, R.string.WORKSPACE_NEEDED_FOR_PWD_RECOVERY);

        ((EditText) form.findViewById(R.id.editTxtWorkspace)).setText("ws1");
        form.findViewById(R.id.txtViewForgottenPwd).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().contains("workspace=ws1"));
    }

    @Test
    public void aLoginTypedBeforeARotationSetsTheAppUp() throws Exception {
        app.launch();
        // After a rotation before the login is typed, logging in must still hide the splash screen
        // and show the files screen.
        app.turn();
        app.logIn("jdoe", "secret", "ws1");

        assertEquals(View.GONE, app.activity().findViewById(R.id.splashscreen).getVisibility());
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("files:left"));
    }

    @Test
    public void loggingOutKeepsOrWipesTheDataAndComesBackToTheLoginWithItsFields() throws Exception {
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        File saved = savedFile();

        // Answering no keeps the saved file, and followHome then moves to the home activity the
        // disconnect started, with jdoe prefilled in the login field. The second round answers ok,
        // waits for the file to be deleted, and finds jdoe still prefilled.
        logOut(android.R.string.no);
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
        assertTrue(saved.exists());
        followHome();
        View form = app.dialogView("loginDialog");
        assertEquals("jdoe", text(form, R.id.editTxtLogin));

        app.pointAtServer(false);
        app.logIn("jdoe", "secret", "ws1");
        saved = savedFile();
        logOut(android.R.string.ok);
        AppDriver.waitFor(gone(saved));
        followHome();
        assertEquals("jdoe", text(app.dialogView("loginDialog"), R.id.editTxtLogin));
    }

    @Test
    public void loggingOutDisarmsTheAutoSync() throws Exception {
        FragmentActivity activity = app.launch();
        app.logIn("jdoe", "secret", "ws1");
        ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
        bar.getTabAt(bar.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        // Item 3 of the profile categories holds the auto-sync checkbox; enabling it schedules
        // exactly one alarm, and logging out must cancel it.
        shadowOf((ListView) activity.getSupportFragmentManager().findFragmentByTag("profile:left").getView()
                .findViewById(android.R.id.list)).performItemClick(3);
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().findFragmentByTag("profile:right").getView()
                .findViewById(R.id.cbxEnableAutoSync).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        logOut(android.R.string.no);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void onResumeTheStoredCredentialsReconnect() throws Exception {
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        // After a new process, the stored credentials reconnect to the server without showing the
        // login dialog.
        restartProcess();

        assertTrue(OperationServiceV2.getInstance().isAuthenticatedWithServer());
        assertNull(app.activity().getSupportFragmentManager().findFragmentByTag("loginDialog"));
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("files:left"));
    }

    @Test
    public void aFailedReconnectDisconnectsToTheLogin() throws Exception {
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        File saved = savedFile();
        // The password has changed on the server since.
        prefs().edit().putString("PREF_AUTH_PASSWORD", SecureUtils.encrypt("changed")).commit();
        // The reconnect on start fails: AUTH_FAILED is toasted, the app is logged out, the saved
        // file is kept and the home activity shows the login dialog.
        restartProcess();

        assertEquals(app.activity().getString(R.string.AUTH_FAILED), ShadowToast.getTextOfLatestToast());
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
        assertTrue(saved.exists());
        followHome();
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("loginDialog"));
    }

    @Test
    public void aDisconnectTakesEveryScreenHome() throws Exception {
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        ((GlobalActivity) app.activity()).editProfileDetails();
        Intent edit = shadowOf(app.activity()).getNextStartedActivity();
        ActivityController<ProfileAccountEditActivity> editor = Robolectric.buildActivity(
                ProfileAccountEditActivity.class, edit).setup();
        app.idle();

        // Disconnecting from the service directly must send both activities to GlobalActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and remove the files screen.
        OperationServiceV2.getInstance().disconnect(null, false);
        ShadowLooper.idleMainLooper();

        for (Activity screen : new Activity[] { editor.get(), app.activity() }) {
            Intent home = shadowOf(screen).getNextStartedActivity();
            assertEquals(GlobalActivity.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        assertNull(app.activity().getSupportFragmentManager().findFragmentByTag("files:left"));
        // The editor was built in this test, not through app, so the test ends its lifecycle
        // itself.
        editor.pause().stop().destroy();
    }

    // ------------------------------------------------------------------------------------------

    /** Logs out from the menu, confirms, and answers the question about the data. */
    private void logOut(int wipeAnswer) {
        // The two confirmations are answered in order, and click checks each message, so a missing
        // or reordered dialog fails. Only android.R.string.ok picks the positive wipe button; any
        // other value picks the negative one.
        shadowOf(app.activity()).clickMenuItem(R.id.menu_disconnect);
        click(app.activity(), R.string.CONFIRM_DISCONNECT, AlertDialog.BUTTON_POSITIVE);
        click(app.activity(), R.string.CONFIRM_WIPE_USER_DATA, wipeAnswer == android.R.string.ok
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        ShadowLooper.idleMainLooper();
    }

    private static void click(Context context, int message, int button) {
        // Idles first so the dialog opened by the previous click exists before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(button).performClick();
    }

    /** A file the user saved on the device. */
    private static File savedFile() throws Exception {
        File saved = new File(JamUtils.getSavedFilesPathForUser(OperationServiceV2.getInstance().getActualUser()),
                "kept.txt");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        return saved;
    }

    /** Android brings the home activity back, as the disconnect asked. */
    private void followHome() {
        Intent home = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(GlobalActivity.class.getName(), home.getComponent().getClassName());
        // The old activity is destroyed and app.controller is replaced by one built from the home
        // intent.
        app.controller.pause().stop().destroy();
        app.controller = Robolectric.buildActivity(GlobalActivity.class, home).setup();
        app.idle();
    }

    /** The app's process ends and the user starts it again. */
    private void restartProcess() throws Exception {
        app.controller.pause().stop().destroy();
        // Same reset as in SecurityJobsTest but without the sleep: singletons and
        // Application.onCreate are reset before launch.
        AppTestSupport.resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        app.launch();
    }

    private static Callable<Boolean> gone(final File file) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        };
    }

    /**
     * The preferences file that the tests read and write directly.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
    }

    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    private static void assertAlert(Context context, int message) {
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(context.getString(message), shadowOf(alert).getMessage().toString());
        // Dismissed and reset so the next assertAlert or awaitAlert cannot pick up this alert
        // again.
        alert.dismiss();
        ShadowAlertDialog.reset();
    }

    private static void awaitAlert(final Context context, int message) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so without this check a showing progress
                // dialog would end the wait before the server's answer arrived.
                return alert != null && !(alert instanceof ProgressDialog);
            }
        });
        assertAlert(context, message);
    }
}

