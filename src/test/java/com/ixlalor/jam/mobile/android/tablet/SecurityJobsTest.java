/*
 * Drives the whole app under Robolectric against a StubServer whose options.xml is patched for
 * each test. It checks how the server's security options shape passcode setup, unlocking, wiping,
 * encryption, cache rules, session timeouts and logout. Each app test first calls logIn or start,
 * which copies the server data into a temporary folder, rewrites the options and assigns the
 * AppDriver that the other helpers and tearDown use. leaveAndComeBack and restartProcess play the
 * app going to the background or into a new process. typePin and dialog find the passcode dialogs
 * by fragment tag and idle the main looper so that transactions and clicks take effect before the
 * next assertion.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.utils.DurationUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.SecureUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.AppSessionTimeoutPolicy;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Passcode, key holder and the security policies of the server's options, from the app's start,
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {

    /**
     * Fragment tag of the dialog that creates or changes a passcode by asking for it twice; PROMPT
     * is the tag of the dialog that asks for the existing passcode when the user comes back.
     */
    private static final String SETUP = PasscodeManager.CONFIG_PASSCODE_FRAG_TAG;
    private static final String PROMPT = "passcodeDialog";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only start assigns this, so it stays null in tests that never start the app, such as
     * isoDurationsCountEveryPart.
     */
    private AppDriver app;

    @After
    public void tearDown() throws Exception {
        // Guard for tests that never reach start or fail before start assigns app.
        if (app == null) {
            return;
        }
        app.close();
    }

    @Test
    public void aPinSetInTheProfileIsAskedOnReturnAndUnlocksTheKeys() throws Exception {
        logIn();
        openSecurity().findViewById(R.id.cbxEnablePin).performClick();
        // Two digits are refused with an error on the input and the dialog stays; the same four
        // digits typed twice then set the passcode and close the dialog.
        typePin(SETUP, "12");
        assertNotNull(((EditText) dialog(SETUP).getDialog().findViewById(R.id.passcodeInput)).getError());
        typePin(SETUP, "1234");
        typePin(SETUP, "1234");
        assertNull(dialog(SETUP));
        assertTrue(PasscodeManager.isPasscodeSet(app.activity()));

        // Coming back from the background locks the keys until the passcode is typed into the
        // unlock prompt.
        leaveAndComeBack();
        assertTrue(KeysHolder.getInstance().isLocked());
        // With the default options, a wrong passcode only changes the prompt's subtitle to
        // PIN_INVALID and leaves the prompt open.
        typePin(PROMPT, "9999");
        assertEquals(app.activity().getString(R.string.PIN_INVALID), subtitle(PROMPT));
        typePin(PROMPT, "1234");
        app.idle();

        assertNull(dialog(PROMPT));
        assertFalse(KeysHolder.getInstance().isLocked());
        assertTrue(OperationServiceV2.getInstance().isAuthenticatedInApp());
    }

    @Test
    public void theNewPinDialogKeepsWorkingAfterARotation() throws Exception {
        logIn();
        openSecurity().findViewById(R.id.cbxEnablePin).performClick();
        // The checkbox survives the rotation and the setup dialog comes back with it; backing out
        // of that dialog unchecks the box again.
        app.turn();
        assertTrue(((CheckBox) security().findViewById(R.id.cbxEnablePin)).isChecked());
        dialog(SETUP).getDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBox) security().findViewById(R.id.cbxEnablePin)).isChecked());

        security().findViewById(R.id.cbxEnablePin).performClick();
        // A second rotation in the middle of setup must still let both entries complete, after
        // which the modify button is enabled.
        app.turn();
        typePin(SETUP, "1234");
        typePin(SETUP, "1234");
        assertTrue(PasscodeManager.isPasscodeSet(app.activity()));
        assertTrue(security().findViewById(R.id.btnModifyPin).isEnabled());
    }

    @Test
    public void tooManyWrongPinsWipeAndDisconnectWhenErasingIsOn() throws Exception {
        // Options go to start as name/value pairs: erasing on and an attempt limit of 2.
        logIn("auto-delete", "true", "nbr-attempt", "2");
        setPin("1234");
        // Created after login so it sits in the user's saved-files folder, which the wipe is
        // expected to empty.
        File saved = savedFile();

        leaveAndComeBack();
        // After the first wrong entry the subtitle counts one failure; after the third, the app
        // toasts DISCONNECTED, leaves the authenticated state and deletes the saved file, which
        // waitFor polls for.
        typePin(PROMPT, "0000");
        assertEquals(app.activity().getString(R.string.INVALID_PIN_WITH_NB_FAILURES, 1), subtitle(PROMPT));
        typePin(PROMPT, "0000");
        typePin(PROMPT, "0000");

        assertEquals(app.activity().getString(R.string.DISCONNECTED), ShadowToast.getTextOfLatestToast());
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
        AppDriver.waitFor(gone(saved));
    }

    @Test
    public void aForcedPinIsSetBeforeGoingOn() throws Exception {
        // In the new process the forced option must show a setup dialog that cannot be cancelled,
        // and the files screen appears only once the passcode is set.
        logIn("pin-forced", "true");
        restartProcess();

        assertFalse(dialog(SETUP).isCancelable());
        typePin(SETUP, "1234");
        typePin(SETUP, "1234");
        app.idle();
        assertTrue(PasscodeManager.isPasscodeSet(app.activity()));
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("files:left"));
    }

    @Test
    public void anExpiredPinAsksForANewOne() throws Exception {
        // PT1S gives the passcode a one-second validity, and the 1100 ms sleep below outlasts it;
        // on return the old passcode is accepted, the setup dialog then asks for a new one, and
        // afterwards 5678 validates.
        logIn("pin-forced", "true", "PINValidityDuration", "PT1S");
        // No setup before leaving: the forced option makes the setup dialog appear on return.
        leaveAndComeBack();
        typePin(SETUP, "1234");
        typePin(SETUP, "1234");

        Thread.sleep(1100);
        leaveAndComeBack();
        typePin(PROMPT, "1234");
        typePin(SETUP, "5678");
        typePin(SETUP, "5678");
        app.idle();

        assertNull(dialog(SETUP));
        assertTrue(PasscodeManager.isPasscodeValid(app.activity(), "5678"));
    }

    @Test
    public void withEncryptionForcedTheFilesAlreadyOnTheDeviceAreEncryptedOnceAPinIsSet() throws Exception {
        logIn("cipher", "true");
        setPin("1234");
        // The plain file is written after the passcode exists, so it can only be encrypted by the
        // unlock on return.
        File clear = new File(JamUtils.getAppDataPathForUser(OperationServiceV2.getInstance().getActualUser()),
                "notes.txt");
        Files.write(clear.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));

        leaveAndComeBack();
        typePin(PROMPT, "1234");
        app.idle();

        // The encrypted copy takes the prefixed name beside the original; its bytes differ from
        // the text, and ensureClearFile gives back a file that holds the original text.
        File encrypted = new File(clear.getParentFile(), "__x__notes.txt");
        assertTrue(encrypted.exists());
        assertFalse(clear.exists());
        assertFalse(Arrays.equals("my notes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(encrypted.toPath())));
        assertEquals("my notes", new String(Files.readAllBytes(JamStorageManager.getInstance().ensureClearFile(
                encrypted).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void noCacheNoThirdPartyAppsAndNoMobileNetworkApplyAfterLogin() throws Exception {
        // With these three options set to true, the test expects four things: no cache folder for
        // the user after login, three profile categories, the no-third-party-app policy enabled,
        // and a switch to a mobile network refused with NO_INTERNET_ACCESS.
        logIn("read", "true", "blocked", "true", "disallow3GConnection", "true");
        FragmentActivity activity = app.activity();

        assertFalse(new File(JamUtils.getCachePathForUser(OperationServiceV2.getInstance().getActualUser())).exists());
        ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
        bar.getTabAt(bar.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ListView) activity.getSupportFragmentManager().findFragmentByTag("profile:left").getView()
                .findViewById(android.R.id.list)).getCount());
        assertTrue(SecurityPolicyManager.getInstance(activity).isPolicyEnable("POLICY_NO_THIRD_APP"));

        // Makes the active network a connected mobile one and broadcasts CONNECTIVITY_ACTION;
        // idling the looper delivers the broadcast before the toast is read.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.NO_INTERNET_ACCESS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataRetentionDeletesTheOldCachedFilesAtLogin() throws Exception {
        // Uses start rather than logIn so the cache files exist before login runs. rententionTime
        // is 86400000 ms, one day. old.txt is dated now minus 172800000 ms, two days, and must be
        // gone after login; recent.txt, just created, must stay.
        start("forceCacheRetentionTime", "true", "rententionTime", "86400000");
        File cache = new File(Configuration.getCacheDir(), "jdoe");
        cache.mkdirs();
        File old = new File(cache, "old.txt");
        File recent = new File(cache, "recent.txt");
        old.createNewFile();
        recent.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        app.logIn("jdoe", "secret", "ws1");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void theSessionTimeoutAsksForThePasswordAgain() throws Exception {
        // PT1S ends the session a second after login, and awaitPasswordPrompt polls until a
        // password dialog shows. A wrong password brings a new prompt; the right one closes it and
        // keeps the app authenticated.
        logIn("timeoutDisconnect", "PT1S");
        AlertDialog prompt = awaitPasswordPrompt();
        ((EditText) shadowOf(prompt).getView()).setText("wrong");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        prompt = awaitPasswordPrompt();
        ((EditText) shadowOf(prompt).getView()).setText("secret");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        assertTrue(OperationServiceV2.getInstance().isAuthenticatedInApp());
    }

    @Test
    public void withForceWipeLoggingOutWipesWithoutAsking() throws Exception {
        // With forced wipe, the menu disconnect needs only the one confirmation and asks no wipe
        // question. The saved file is still deleted, and the stored login name stays jdoe.
        logIn("forceDataWypeAfterDisconnect", "true");
        File saved = savedFile();
        shadowOf(app.activity()).clickMenuItem(R.id.menu_disconnect);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
        AppDriver.waitFor(gone(saved));
        assertEquals("jdoe", prefs().getString("PREF_LOGIN_LOGIN", null));
    }

    // Rules and error paths the jobs rest on

    @Test
    public void isoDurationsCountEveryPart() {
        // Sums in milliseconds: P1DT2H30M is 86400000 + 7200000 + 1800000 = 95400000, and P1DT30M
        // is 86400000 + 1800000 = 88200000. A month counts as 30 days, so P1M2D is 32 days.
        assertEquals(95400000L, DurationUtils.getDurationFromISO8601("P1DT2H30M"));
        assertEquals(5400000L, DurationUtils.getDurationFromISO8601("PT1H30M"));
        assertEquals(88200000L, DurationUtils.getDurationFromISO8601("P1DT30M"));
        assertEquals(30L * 86400000L + 2 * 86400000L, DurationUtils.getDurationFromISO8601("P1M2D"));
    }

    @Test
    public void anEnabledSessionTimeoutWithoutDurationLetsTheOfflineChecksEnd() throws Exception {
        logIn();
        // The timeout policy is enabled with no duration, and the active network is removed before
        // returning; the test passes only if the files screen is shown afterwards.
        new AppSessionTimeoutPolicy().setEnabled(true);
        shadowOf((ConnectivityManager) app.activity().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        leaveAndComeBack();
        app.idle();
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("files:left"));
    }

    @Test
    public void aPinStoredHashedByAnOlderVersionUnlocksTheKeysOnceMigrated() throws Exception {
        logIn();
        // Writes the preferences in the version-1 layout, with a SHA-1 hash of 1234, and commits
        // them before init is called. The correct passcode typed on return must then close the
        // prompt, unlock the keys and show the files screen.
        prefs().edit().putInt("PREF_PASSCODE_VERSION", 1).putBoolean("PREF_PASSCODE_ENABLED", true)
                .putString("PREF_PASSCODE_VALUE", SecureUtils.sha1("1234")).commit();
        PasscodeManager.init(app.activity().getApplicationContext());

        leaveAndComeBack();
        typePin(PROMPT, "1234");
        app.idle();
        assertNull(dialog(PROMPT));
        assertFalse(KeysHolder.getInstance().isLocked());
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("files:left"));
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Starts the stand-in with the given security options (name, value, ...), starts the app and
     * logs in as jdoe.
     */
    private void logIn(String... options) throws Exception {
        start(options);
        app.logIn("jdoe", "secret", "ws1");
    }

    /**
     * Starts the stand-in with the given security options (name, value, ...) and the app.
     */
    private void start(String... options) throws Exception {
        // TemporaryFolder.newFolder throws if "data" already exists, so start can run only once
        // per test.
        File data = folder.newFolder("data");
        // listFiles returns null when the folder is missing, which fails here with a
        // NullPointerException.
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        File optionsFile = new File(data, "options.xml");
        String xml = new String(Files.readAllBytes(optionsFile.toPath()), StandardCharsets.UTF_8);
        // Options are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // options[i + 1].
        for (int i = 0; i < options.length; i += 2) {
            String option = "name=\"" + options[i] + "\" value=\"";
            // Example: ("pin-forced", "true") rewrites an existing name="pin-forced" value="..."
            // to value="true". Without such an entry, an enabled, non-modifiable option element is
            // added before </options>. The search text is also used as the regex of replaceFirst.
            if (xml.contains(option)) {
                xml = xml.replaceFirst(option + "[^\"]*\"", option + options[i + 1] + "\"");
            } else {
                xml = xml.replace("</options>", "<option " + option + options[i + 1]
                        + "\" enable=\"true\" usermodifiable=\"false\"/>\n</options>");
            }
        }
        Files.write(optionsFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The server reads the patched copy, so the files under stubs/server/data stay unchanged.
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), data));
        app.launch();
    }

    /** The app's process ends and the user starts it again a second later. */
    private void restartProcess() throws Exception {
        app.controller.pause().stop().destroy();
        Thread.sleep(900);
        // Singletons and Application.onCreate are reset before launch, so the new activity starts
        // from persisted state only.
        AppTestSupport.resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        app.launch();
    }

    /** Opens the security category of the profile tab. */
    private android.view.View openSecurity() {
        ActionBar bar = ((SherlockFragmentActivity) app.activity()).getSupportActionBar();
        bar.getTabAt(bar.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        ListView categories = (ListView) app.activity().getSupportFragmentManager().findFragmentByTag(
                "profile:left").getView().findViewById(android.R.id.list);
        // Item 2 of the profile categories fills profile:right with the security pane.
        shadowOf(categories).performItemClick(2);
        ShadowLooper.idleMainLooper();
        return security();
    }

    private android.view.View security() {
        return app.activity().getSupportFragmentManager().findFragmentByTag("profile:right").getView();
    }

    private void setPin(String pin) {
        openSecurity().findViewById(R.id.cbxEnablePin).performClick();
        typePin(SETUP, pin);
        typePin(SETUP, pin);
        app.idle();
    }

    private DialogFragment dialog(String tag) {
        // Idles first so pending fragment transactions and dismissals are applied. A fragment that
        // is missing, not added or being removed counts as no dialog, so assertNull(dialog(tag))
        // means the dialog closed.
        ShadowLooper.idleMainLooper();
        Fragment dialog = app.activity().getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.isAdded() && !dialog.isRemoving() ? (DialogFragment) dialog : null;
    }

    private void typePin(String tag, String pin) {
        // Throws NullPointerException when no dialog with that tag is showing.
        AlertDialog dialog = (AlertDialog) dialog(tag).getDialog();
        ((EditText) dialog.findViewById(R.id.passcodeInput)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String subtitle(String tag) {
        return ((TextView) dialog(tag).getDialog().findViewById(R.id.subtitle)).getText().toString();
    }

    /** Home, then back to the app a second later. */
    private void leaveAndComeBack() throws Exception {
        // Runs the lifecycle of pressing Home, waits 900 ms, then restarts and resumes the same
        // activity.
        app.controller.userLeaving().pause().stop();
        Thread.sleep(900);
        app.controller.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog awaitPasswordPrompt() {
        // Clears the recorded dialogs so a prompt that was already answered is not matched again;
        // the wait ends only on a showing dialog whose view is an EditText.
        ShadowAlertDialog.reset();
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && shadowOf(dialog).getView() instanceof EditText;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static File savedFile() throws Exception {
        // kept.txt in the current user's saved-files folder, created along with its parents; tests
        // check whether a wipe removes it.
        File saved = new File(JamUtils.getSavedFilesPathForUser(
                OperationServiceV2.getInstance().getActualUser()), "kept.txt");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        return saved;
    }

    /**
     * Condition for AppDriver.waitFor that becomes true once the file no longer exists.
     */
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
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
    }
}
