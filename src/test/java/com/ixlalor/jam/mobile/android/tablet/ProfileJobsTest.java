/*
 * Robolectric tests that launch the app through an AppDriver connected to a StubServer, log in,
 * switch to the profile tab and check each category screen. Each test gets a new server and driver
 * in setUp, and tearDown closes the driver. openProfile must run before any helper that uses
 * activity, since it sets that field. The category list is found under the fragment tag
 * "profile:left" and the selected screen under "profile:right". Background work is awaited either
 * by idling the main looper or by AppDriver.waitFor, which polls a condition.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.ResultCatcher;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;
import com.ixlalor.jam.mobile.android.tablet.iveco.IvecoSynchronizationIntentService;
import com.ixlalor.jam.mobile.android.tablet.ui.ProfileAccountEditActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileAccountDetailsFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileAutoSynchroFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileSecurityFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileStorageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The profile tab, from the app's start, logged in to the stand-in server: its categories and
 * about box, the account and its edit form, the storage, the PIN settings and the auto-sync
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Row positions in the category list, in the order the first test checks: account, storage,
     * security, auto-sync. They are passed to selectCategory and compared with
     * getCheckedItemPosition. Under the options of underTheNoCachePolicy only three rows exist, so
     * AUTO_SYNC would be out of range there.
     */
    private static final int ACCOUNT = 0;
    private static final int STORAGE = 1;
    private static final int SECURITY = 2;
    private static final int AUTO_SYNC = 3;

    /**
     * Supplies fresh folders for the server's storage in start and for patched data copies in
     * dataWith. JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * app is set by start; activity stays null until openProfile launches the app.
     */
    private AppDriver app;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Uses the default data folder. A test that needs other data stops this server and calls
        // start again.
        start(new File("stubs/server/data"));
    }

    private void start(File data) throws Exception {
        // Each server gets a new empty folder from the rule, so files a test writes under a user's
        // storage root stay within that test.
        StubServer server = StubServer.start(0, 0, folder.newFolder(), data);
        app = new AppDriver(server);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, and closes the latest driver.
        app.close();
    }

    // ---- Categories ----

    @Test
    public void theCategoriesOpenTheirScreensAndTheAboutBoxNamesTheApp() throws Exception {
        openProfile("jdoe");
        ListView rows = categories();
        // The default data yields four categories, and the account screen is on the right before
        // any row is clicked.
        assertEquals(4, rows.getCount());
        assertTrue(shown() instanceof ProfileAccountDetailsFragment);
        selectCategory(STORAGE);
        assertTrue(shown() instanceof ProfileStorageFragment);
        selectCategory(SECURITY);
        assertTrue(shown() instanceof ProfileSecurityFragment);
        selectCategory(AUTO_SYNC);
        assertTrue(shown() instanceof ProfileAutoSynchroFragment);
        // The list keeps the last clicked row checked.
        assertEquals(AUTO_SYNC, rows.getCheckedItemPosition());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The about dialog message starts with the app name, a blank line and the version label.
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(about, about.startsWith(activity.getString(R.string.app_name) + "\n\nVersion : 1.0"));
    }

    @Test
    public void underTheNoCachePolicyTheAutoSyncCategoryIsLeftOut() throws Exception {
        // Stops the setUp server before starting one on a copy of the data whose options.xml has
        // the read value flipped from false to true. With these options the profile offers three
        // categories.
        app.server.stop();
        start(dataWith("name=\"read\" value=\"false\"", "name=\"read\" value=\"true\""));
        openProfile("jdoe");
        assertEquals(3, categories().getCount());
    }

    // ---- Account ----

    @Test
    public void theAccountShowsTheProfileAndItsFormSavesItOrCancels() throws Exception {
        openProfile("jdoe");
        View details = shown().getView();
        TextView name = (TextView) details.findViewById(R.id.txtViewName);
        assertEquals("John Doe", name.getText().toString());
        assertEquals("jdoe@example.com", text(details, R.id.txtViewEmail));
        assertEquals("ws1", text(details, R.id.txtViewWorkspace));
        assertEquals("jdoe", text(details, R.id.txtViewLogin));
        assertEquals("HTTP", text(details, R.id.txtViewConnection));
        // The default picture stands beside the name.
        assertEquals(new Rect(0, 0, 45, 45), name.getCompoundDrawables()[0].getBounds());

        // The first form is cancelled after a change. The second form still shows "Doe", which
        // proves that cancelling discarded the typed name.
        ActivityController<ProfileAccountEditActivity> form = openForm();
        type(form, R.id.editLastName, "Dupont");
        shadowOf(form.get()).clickMenuItem(R.id.menu_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form.get()).getResultCode());
        assertTrue(form.get().isFinishing());

        form = openForm();
        assertEquals("Doe", text(form.get().getWindow().getDecorView(), R.id.editLastName));
        type(form, R.id.editLastName, "Dupont");
        type(form, R.id.editCity, "Lyon");
        shadowOf(form.get()).clickMenuItem(R.id.menu_valid);
        // Saving is asynchronous, so the test waits for the form to finish before reading its
        // result code.
        awaitFinishing(form.get());
        assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());

        // Reads the profile back from the server through OperationServiceV2. ResultCatcher.await
        // blocks until the callback delivers the user, and result holds the same user afterwards.
        ResultCatcher<User> fromServer = new ResultCatcher<User>();
        OperationServiceV2.getInstance().getProfileInformations(OperationServiceV2.getInstance().getActualUser(),
                fromServer);
        assertEquals("Dupont", fromServer.await().getLastname());
        assertEquals("Lyon", fromServer.result.getCity());
        // Resuming the paused main activity makes the details screen show the saved values, with
        // the name shown as first name and last name.
        backFromForm();
        assertEquals("John Dupont", text(shown().getView(), R.id.txtViewName));
        assertEquals("Lyon", text(shown().getView(), R.id.txtViewCity));
    }

    @Test
    public void theFormRefusesAnEmptyNameOrABadEmailAndStaysOpenWhenTheServerFails() throws Exception {
        openProfile("jdoe");
        ActivityController<ProfileAccountEditActivity> form = openForm();
        // An empty first name triggers the EMPTY_NAME_FIELS alert, and an email without "@"
        // triggers INVALID_EMAIL. Each alert is dismissed before the next attempt.
        type(form, R.id.editFirstName, "");
        shadowOf(form.get()).clickMenuItem(R.id.menu_valid);
        assertAlert(R.string.EMPTY_NAME_FIELS);

        type(form, R.id.editFirstName, "Jack");
        type(form, R.id.editEmail, "jack.example.com");
        shadowOf(form.get()).clickMenuItem(R.id.menu_valid);
        assertAlert(R.string.INVALID_EMAIL);

        type(form, R.id.editEmail, "jack@example.com");
        // With the server stopped, the save request fails. The wait ends once the latest dialog,
        // presumably the progress one, is no longer showing.
        app.server.stop();
        shadowOf(form.get()).clickMenuItem(R.id.menu_valid);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // After the failed save the form stays open, and the logged-in user keeps the old first
        // name.
        assertFalse(form.get().isFinishing());
        assertEquals("John", OperationServiceV2.getInstance().getActualUser().getFirstname());
    }

    // ---- Storage ----

    @Test
    public void theStorageShowsTheQuotaAndTheLocalFilesAndClearsTheSavedOnes() throws Exception {
        // Written before login into jdoe's server storage, so the online quota counts these 3000
        // bytes as used.
        write(new File(app.server.storageRoot("jdoe"), "notes.txt"), 3000);
        openProfile("jdoe");
        User user = OperationServiceV2.getInstance().getActualUser();
        // The saved and synced files are written after login because their paths come from the
        // logged-in user.
        File saved = write(new File(JamUtils.getSavedFilesPathForUser(user), "saved.txt"), 2000);
        File synced = write(new File(JamUtils.getSyncPathForUser(user), "1000/11"), 5000);

        selectCategory(STORAGE);
        final View storage = shown().getView();
        // The storage values load asynchronously. Each awaitText call polls until the expected
        // text appears.
        awaitText(storage, R.id.txtViewSyncUsed, size(5000));
        awaitText(storage, R.id.txtViewOnlineUsed, size(3000));
        // The total quota from the data is 104857600 bytes, and available equals total minus used:
        // 104857600 − 3000 = 104854600.
        assertEquals(size(104857600), text(storage, R.id.txtViewOnlineTotal));
        assertEquals(size(104857600 - 3000), text(storage, R.id.txtViewOnlineAvailable));
        // Local used counts only the 2000-byte saved file. The 5000-byte file under the sync path
        // appears only in sync used.
        assertEquals(size(2000), text(storage, R.id.txtViewLocalUsed));
        assertFalse(text(storage, R.id.txtViewLocalTotal).isEmpty());

        // Cancelling the confirmation keeps the files.
        storage.findViewById(R.id.btnCleanSavedFile).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.DELETE_ALL_SAVED_FILES), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(saved.exists());

        storage.findViewById(R.id.btnCleanSavedFile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the deletion is confirmed, local used drops to 0 while the synced file remains.
        awaitText(storage, R.id.txtViewLocalUsed, size(0));
        assertFalse(saved.exists());
        assertTrue(synced.exists());
    }

    @Test
    public void theSavedFilesAreClearedWhenTheStorageIsLeftMeanwhile() throws Exception {
        openProfile("jdoe");
        File saved = write(new File(JamUtils.getSavedFilesPathForUser(OperationServiceV2.getInstance()
                .getActualUser()), "saved.txt"), 2000);
        selectCategory(STORAGE);
        // The paused executor holds AsyncTasks started after this override until runAll. The
        // deletion therefore stays queued while the user switches to the account screen.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shown().getView().findViewById(R.id.btnCleanSavedFile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        selectCategory(ACCOUNT);
        // runAll runs the queued deletion, and idling then delivers its completion on the main
        // thread. The account screen must still be shown afterwards.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        assertFalse(saved.exists());
        assertTrue(shown() instanceof ProfileAccountDetailsFragment);
    }

    @Test
    public void anUnlimitedQuotaShowsAsUnlimitedAndStaysWhenTheServerFails() throws Exception {
        // asmith's account has an unlimited quota, so total and available show the UNLIMITED text
        // and used shows 0.
        openProfile("asmith");
        selectCategory(STORAGE);
        View storage = shown().getView();
        awaitText(storage, R.id.txtViewOnlineTotal, activity.getString(R.string.UNLIMITED));
        assertEquals(activity.getString(R.string.UNLIMITED), text(storage, R.id.txtViewOnlineAvailable));
        assertEquals(size(0), text(storage, R.id.txtViewOnlineUsed));

        // With the server down, selecting the category again forces a reload. The wait ends when
        // an error toast appears, and the unlimited values must still be shown.
        app.server.stop();
        selectCategory(ACCOUNT);
        selectCategory(STORAGE);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        storage = shown().getView();
        assertEquals(activity.getString(R.string.UNLIMITED), text(storage, R.id.txtViewOnlineTotal));
        assertEquals(activity.getString(R.string.UNLIMITED), text(storage, R.id.txtViewOnlineAvailable));
    }

    // ---- Security ----

    @Test
    public void aPinIsEnabledThenChangedAndDisabledBehindTheCurrentOne() throws Exception {
        openProfile("jdoe");
        selectCategory(SECURITY);
        View security = shown().getView();
        CheckBox enable = (CheckBox) security.findViewById(R.id.cbxEnablePin);
        CheckBox erase = (CheckBox) security.findViewById(R.id.cbxEraseData);
        assertFalse(enable.isChecked());
        assertFalse(erase.isEnabled());

        // Enabling opens the "confPasscodeFrag" dialog, which asks for the new PIN and then for
        // the same PIN again.
        enable.performClick();
        enterPin("confPasscodeFrag", "1234");
        enterPin("confPasscodeFrag", "1234");
        assertTrue(PasscodeManager.isSecurityPasscodeEnabled(activity));
        assertTrue(enable.isChecked());
        // The screen follows: the erase switch and the change button work at once.
        assertTrue(erase.isEnabled());
        assertTrue(security.findViewById(R.id.btnModifyPin).isEnabled());
        erase.performClick();
        assertTrue(PasscodeManager.isErasingEnabled(activity));

        // The security category is now behind the PIN.
        selectCategory(ACCOUNT);
        selectCategory(SECURITY);
        // Once a PIN is set, selecting security keeps the account screen on the right until the
        // PIN dialog accepts the current PIN.
        assertTrue(shown() instanceof ProfileAccountDetailsFragment);
        enterPin("passcodeDialog", "1234");
        assertTrue(shown() instanceof ProfileSecurityFragment);
        security = shown().getView();

        // Changing the PIN asks for the current PIN, then twice for the new one.
        security.findViewById(R.id.btnModifyPin).performClick();
        enterPin("passcodeDialog", "1234");
        enterPin("confPasscodeFrag", "5678");
        enterPin("confPasscodeFrag", "5678");
        assertTrue(PasscodeManager.isPasscodeValid(activity, "5678"));

        enable = (CheckBox) security.findViewById(R.id.cbxEnablePin);
        // Unchecking asks for the current PIN. Disabling the PIN also unchecks and turns off
        // erasing.
        enable.performClick();
        enterPin("passcodeDialog", "5678");
        assertFalse(PasscodeManager.isSecurityPasscodeEnabled(activity));
        assertFalse(enable.isChecked());
        assertFalse(((CheckBox) security.findViewById(R.id.cbxEraseData)).isChecked());
        assertFalse(PasscodeManager.isErasingEnabled(activity));
    }

    @Test
    public void withAPinTheSecurityCategoryIsLeftWhenTheAppComesBack() throws Exception {
        openProfile("jdoe");
        // Sets the PIN directly instead of through the dialogs.
        PasscodeManager.enableSecurityPasscode(activity, "1234", false);
        selectCategory(SECURITY);
        enterPin("passcodeDialog", "1234");
        assertTrue(shown() instanceof ProfileSecurityFragment);

        // The activity is stopped and the clock advanced five seconds. On return the app asks for
        // the PIN and moves the profile back to the account row.
        app.controller.pause().stop();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        app.controller.start().resume();
        enterPin("passcodeDialog", "1234");
        assertTrue(shown() instanceof ProfileAccountDetailsFragment);
        assertEquals(ACCOUNT, categories().getCheckedItemPosition());
    }

    @Test
    public void cancellingThePinSetupLeavesItOff() throws Exception {
        openProfile("jdoe");
        selectCategory(SECURITY);
        CheckBox enable = (CheckBox) shown().getView().findViewById(R.id.cbxEnablePin);

        // The first back-out happens on the first entry. The second happens on the confirmation,
        // after one PIN was accepted. Neither leaves the PIN on.
        enable.performClick();
        cancelDialog("confPasscodeFrag");
        assertFalse(enable.isChecked());

        enable.performClick();
        enterPin("confPasscodeFrag", "1234");
        cancelDialog("confPasscodeFrag");
        assertFalse(enable.isChecked());
        assertFalse(PasscodeManager.isSecurityPasscodeEnabled(activity));
    }

    @Test
    public void thePinDialogsRefuseAShortPinAMismatchTheSamePinAndAWrongCurrentOne() throws Exception {
        openProfile("jdoe");
        selectCategory(SECURITY);
        View security = shown().getView();
        security.findViewById(R.id.cbxEnablePin).performClick();
        // A three-digit PIN is refused with an error on the input field that names the minimum
        // length of 4, and the dialog stays open.
        enterPin("confPasscodeFrag", "123");
        assertEquals(activity.getString(R.string.MIN_PASSCODE_LENGTH_VAR, 4), pinInput("confPasscodeFrag").getError()
                .toString());
        enterPin("confPasscodeFrag", "1234");
        // The mismatch shows PIN_DOESNT_MATCH in the subtitle. The first "1234" is kept, so
        // entering "1234" once more completes the setup.
        enterPin("confPasscodeFrag", "4321");
        assertEquals(activity.getString(R.string.PIN_DOESNT_MATCH), text(dialogView("confPasscodeFrag"), R.id.subtitle));
        assertFalse(PasscodeManager.isSecurityPasscodeEnabled(activity));
        enterPin("confPasscodeFrag", "1234");
        assertTrue(PasscodeManager.isSecurityPasscodeEnabled(activity));

        security.findViewById(R.id.btnModifyPin).performClick();
        // A wrong current PIN shows PIN_INVALID, and no confirmation dialog opens.
        enterPin("passcodeDialog", "9999");
        assertEquals(activity.getString(R.string.PIN_INVALID), text(dialogView("passcodeDialog"), R.id.subtitle));
        assertNull(fragment("confPasscodeFrag"));
        enterPin("passcodeDialog", "1234");
        // A new PIN equal to the current one is refused with PASSCODE_ALREADY_USED.
        enterPin("confPasscodeFrag", "1234");
        assertEquals(activity.getString(R.string.PASSCODE_ALREADY_USED), pinInput("confPasscodeFrag").getError()
                .toString());
    }

    // ---- Auto-sync ----

    @Test
    public void autoSyncSettingsScheduleTheAlarmAndShowTheDates() throws Exception {
        openProfile("jdoe");
        // Records a successful sync, so the last-sync field shows a date.
        SynchronizationServiceHelper.onSyncFinished(true, activity);
        selectCategory(AUTO_SYNC);
        ShadowLooper.idleMainLooper();
        View sync = shown().getView();
        CheckBox enable = (CheckBox) sync.findViewById(R.id.cbxEnableAutoSync);
        // While auto-sync is off, the next sync shows NEVER and the Wi-Fi option is disabled.
        assertEquals(activity.getString(R.string.NEVER), text(sync, R.id.txtViewSyncNextValue));
        assertEquals(dateAndTime(SynchronizationServiceHelper.getLastSyncDate(activity).getTime()), text(sync,
                R.id.txtViewSyncLastValue));
        assertFalse(sync.findViewById(R.id.cbxAutoSyncWifi).isEnabled());

        // Taken before the click to bound the trigger time. The default frequency is 1440 minutes,
        // which is 86400000 ms, and the check allows 5000 ms of drift.
        long before = System.currentTimeMillis();
        enable.performClick();
        ShadowLooper.idleMainLooper();
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(before + 1440 * 60000L, alarm.getTriggerAtMs(), 5000);
        // The alarm's PendingIntent starts IvecoSynchronizationIntentService with the auto-sync
        // extra set to true.
        Intent prepare = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(IvecoSynchronizationIntentService.class.getName(), prepare.getComponent().getClassName());
        assertTrue(prepare.getBooleanExtra(SynchronizationServiceHelper.EXTRA_AUTO_SYNC, false));
        assertEquals(dateAndTime(alarm.getTriggerAtMs()), text(sync, R.id.txtViewSyncNextValue));
        assertTrue(sync.findViewById(R.id.cbxAutoSyncWifi).isEnabled());

        // Every hour instead.
        before = System.currentTimeMillis();
        ((Spinner) sync.findViewById(R.id.spinnerSyncFrequency)).setSelection(0);
        // The spinner's choice is stored asynchronously as minutes in the "IXLALOR_JAM_PREF"
        // preferences. Position 0 is stored as "60".
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "60".equals(activity.getSharedPreferences("IXLALOR_JAM_PREF", 0).getString(
                        "PREF_AUTO_SYNC_FREQ", null));
            }
        });
        // Rescheduling replaces the alarm instead of adding one. The new trigger is one hour
        // ahead: 60 × 60000 = 3600000 ms.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(before + 60 * 60000L, alarm.getTriggerAtMs(), 5000);
        assertEquals(dateAndTime(alarm.getTriggerAtMs()), text(sync, R.id.txtViewSyncNextValue));

        sync.findViewById(R.id.cbxAutoSyncWifi).performClick();
        sync.findViewById(R.id.cbxAutoSyncManual).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SynchronizationServiceHelper.isWifiOnlyEnabled(activity));
        assertTrue(SynchronizationServiceHelper.isManualSelectionEnabled(activity));

        // The second click turns auto-sync off, which removes the alarm and shows NEVER again.
        enable.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals(activity.getString(R.string.NEVER), text(sync, R.id.txtViewSyncNextValue));
        // Off, a new frequency schedules nothing.
        ((Spinner) sync.findViewById(R.id.spinnerSyncFrequency)).setSelection(1);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "360".equals(activity.getSharedPreferences("IXLALOR_JAM_PREF", 0).getString(
                        "PREF_AUTO_SYNC_FREQ", null));
            }
        });
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    // ---- Helpers ----

    private void openProfile(String login) throws Exception {
        // Launches the app and logs in with the given login, the password "secret" and the
        // workspace "ws1". It then selects every tab tagged "profile", and idles so the tab's
        // fragments attach.
        activity = app.launch();
        app.logIn(login, "secret", "ws1");
        ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if ("profile".equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        app.idle();
    }

    private ListView categories() {
        return ((ListFragment) fragment("profile:left")).getListView();
    }

    private void selectCategory(int row) {
        ListView rows = categories();
        // performItemClick needs a row view, so the adapter builds a fresh one with a null
        // convertView. The id passed equals the position.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        return fragment("profile:right");
    }

    /**
     * Returns null when no fragment has the tag.
     */
    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps "edit" on the account and opens the form the app asked for. */
    private ActivityController<ProfileAccountEditActivity> openForm() {
        // Robolectric only records started activities. The test takes the recorded intent and
        // builds the form itself from it.
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileAccountEditActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused while the form is in front. backFromForm resumes it.
        app.controller.pause();
        final ActivityController<ProfileAccountEditActivity> form = Robolectric.buildActivity(
                ProfileAccountEditActivity.class, intent).setup();
        // Returns only after the form's "progressDialog" fragment is gone, which means the profile
        // has finished loading into the fields.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.get().getSupportFragmentManager().findFragmentByTag("progressDialog") == null;
            }
        });
        return form;
    }

    private void backFromForm() {
        app.controller.resume();
        app.idle();
    }

    private static void awaitFinishing(final Activity form) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.isFinishing();
            }
        });
    }

    /**
     * Looks the field up in the form window's decor view and replaces its text.
     */
    private static void type(ActivityController<?> form, int field, String value) {
        ((EditText) form.get().getWindow().getDecorView().findViewById(field)).setText(value);
    }

    /**
     * Fails with a NullPointerException if the view tree has no view with that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles so the alert is shown, checks its message, then dismisses it so the form is in front
     * for the next step.
     */
    private void assertAlert(int message) {
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    /**
     * Formats through the app's own sizeToString, so expected values match the app's unit
     * formatting exactly.
     */
    private String size(long bytes) {
        return JamUtils.sizeToString(bytes, activity);
    }

    /**
     * Polls until the view's text equals the expected string.
     */
    private static void awaitText(final View root, final int id, final String expected) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(root, id));
            }
        });
    }

    /**
     * Creates the missing parent folders and fills the file with the given number of zero bytes.
     * For example, 3000 gives a 3000-byte file.
     */
    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /**
     * Copies each entry of the default data folder into a new temporary folder. In options.xml
     * only, every occurrence of from is replaced with to, with the text decoded and encoded as
     * UTF-8.
     */
    private File dataWith(String from, String to) throws Exception {
        File data = folder.newFolder();
        for (File file : new File("stubs/server/data").listFiles()) {
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            if (file.getName().equals("options.xml")) {
                bytes = new String(bytes, "UTF-8").replace(from, to).getBytes("UTF-8");
            }
            java.nio.file.Files.write(new File(data, file.getName()).toPath(), bytes);
        }
        return data;
    }

    /**
     * The fragment with the tag must exist and have created its dialog; the method returns that
     * dialog's window decor view.
     */
    private View dialogView(String tag) {
        return ((DialogFragment) fragment(tag)).getDialog().getWindow().getDecorView();
    }

    private EditText pinInput(String tag) {
        return (EditText) dialogView(tag).findViewById(R.id.passcodeInput);
    }

    /** Types a PIN in the dialog of the tag and taps OK. */
    private void enterPin(String tag, String pin) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) fragment(tag);
        assertNotNull("no dialog " + tag, dialog);
        pinInput(tag).setText(pin);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** Backs out of the dialog of the tag. */
    private void cancelDialog(String tag) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) fragment(tag)).getDialog();
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the date text the same way the sync screen does: the locale's date format, the AT
     * string, then the locale's time format.
     */
    private String dateAndTime(long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(activity).format(date) + activity.getString(R.string.AT)
                + DateFormat.getTimeFormat(activity).format(date);
    }

    /**
     * Returns the alarm manager, which is checked through its shadow's scheduled alarms.
     */
    private android.app.AlarmManager alarms() {
        return (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }
}
