package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Passcode, key holder and the security policies of the server's options, from the app's start,
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {

    private static final String SETUP = PasscodeManager.CONFIG_PASSCODE_FRAG_TAG;
    private static final String PROMPT = "passcodeDialog";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;

    @After
    public void tearDown() throws Exception {
        // The fragments of the test stop listening to the PostOffice, shared by the process.
        if (app.controller != null && !app.activity().isDestroyed()) {
            app.controller.pause().stop().destroy();
        }
        app.server.stop();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void aPinSetInTheProfileIsAskedOnReturnAndUnlocksTheKeys() throws Exception {
        logIn();
        openSecurity().findViewById(R.id.cbxEnablePin).performClick();
        typePin(SETUP, "12");
        assertNotNull(((EditText) dialog(SETUP).getDialog().findViewById(R.id.passcodeInput)).getError());
        typePin(SETUP, "1234");
        typePin(SETUP, "1234");
        assertNull(dialog(SETUP));
        assertTrue(PasscodeManager.isPasscodeSet(app.activity()));

        leaveAndComeBack();
        assertTrue(KeysHolder.getInstance().isLocked());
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
        app.controller.recreate();
        typePin(SETUP, "1234");
        typePin(SETUP, "1234");
        assertTrue(PasscodeManager.isPasscodeSet(app.activity()));
    }

    @Test
    public void tooManyWrongPinsWipeAndDisconnectWhenErasingIsOn() throws Exception {
        logIn("auto-delete", "true", "nbr-attempt", "2");
        setPin("1234");
        File saved = savedFile();

        leaveAndComeBack();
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
        logIn("pin-forced", "true", "PINValidityDuration", "PT1S");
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

    // ------------------------------------------------------------------------------------------

    /**
     * Starts the stand-in with the given security options (name, value, ...), starts the app and
     * logs in as jdoe.
     */
    private void logIn(String... options) throws Exception {
        File data = folder.newFolder("data");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        File optionsFile = new File(data, "options.xml");
        String xml = new String(Files.readAllBytes(optionsFile.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < options.length; i += 2) {
            String option = "name=\"" + options[i] + "\" value=\"";
            if (xml.contains(option)) {
                xml = xml.replaceFirst(option + "[^\"]*\"", option + options[i + 1] + "\"");
            } else {
                xml = xml.replace("</options>", "<option " + option + options[i + 1]
                        + "\" enable=\"true\" usermodifiable=\"false\"/>\n</options>");
            }
        }
        Files.write(optionsFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), data));
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
    }

    /** The app's process ends and the user starts it again. */
    private void restartProcess() throws Exception {
        app.controller.pause().stop().destroy();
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
        shadowOf(categories).performItemClick(2);
        ShadowLooper.idleMainLooper();
        return app.activity().getSupportFragmentManager().findFragmentByTag("profile:right").getView();
    }

    private void setPin(String pin) {
        openSecurity().findViewById(R.id.cbxEnablePin).performClick();
        typePin(SETUP, pin);
        typePin(SETUP, pin);
        app.idle();
    }

    private DialogFragment dialog(String tag) {
        ShadowLooper.idleMainLooper();
        Fragment dialog = app.activity().getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.isAdded() && !dialog.isRemoving() ? (DialogFragment) dialog : null;
    }

    private void typePin(String tag, String pin) {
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
        app.controller.userLeaving().pause().stop();
        Thread.sleep(900);
        app.controller.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private static File savedFile() throws Exception {
        File saved = new File(com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils.getSavedFilesPathForUser(
                OperationServiceV2.getInstance().getActualUser()), "kept.txt");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        return saved;
    }

    private static Callable<Boolean> gone(final File file) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        };
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
    }
}
