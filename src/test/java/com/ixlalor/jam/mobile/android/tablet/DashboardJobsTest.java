/*
 * Tests the dashboard and store-list screens. Each test builds its own StubServer and AppDriver
 * inside logInAndOpenDashboard, so there is no @Before, and the storage folder is created only
 * there. tearDown stops that server, also stops the second server when the logout test has started
 * one, and then resets singletons through AppTestSupport. logInAndOpenDashboard logs in on the
 * main launcher activity, stops that activity, and builds DashboardActivity from the second
 * launcher entry. waitUntilSetUp, logOut and logIn then drive the dashboard, and userName reads
 * the user's name from the action bar's custom view.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.ui.DashboardActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.FnacListActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The dashboard, opened from its own launcher entry once the user has logged in at the app's
 * start, and the store list it opens; against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;

    /**
     * Holds the first server's storage folder, so that the restarted server can reuse it.
     */
    private File storage;

    /**
     * Set only by the logout test and null otherwise, hence the check in tearDown.
     */
    private StubServer restarted;

    @After
    public void tearDown() throws Exception {
        app.server.stop();
        if (restarted != null) {
            restarted.stop();
        }
        // Runs after both servers have stopped, so the next test starts with reset singletons and
        // a server of its own.
        AppTestSupport.resetSingletons();
    }

    @Test
    public void theDashboardShowsTheUserAndItsShortcutsOpenTheTabs() throws Exception {
        DashboardActivity activity = logInAndOpenDashboard(new File("stubs/server/data"));

        View bar = activity.getSupportActionBar().getCustomView();
        // waitUntilSetUp has already waited for this name to appear in the bar.
        assertEquals("John Doe", userName(activity));
        ImageView picture = (ImageView) bar.findViewById(R.id.imgProfile);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Robolectric records which resource a drawable was created from; here it must be
        // R.drawable.profil.
        assertEquals(R.drawable.profil, Shadows.shadowOf(picture.getDrawable()).getCreatedFromResId());
        ActionBar actionBar = activity.getSupportActionBar();
        // Each tab text is followed by ';', so the expected string lists the five tabs in order:
        // four texts from resources, then the literal "Les Fnac".
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.append(actionBar.getTabAt(i).getText()).append(';');
        }
        assertEquals(activity.getString(R.string.ONLINE_FILES) + ";" + activity.getString(R.string.SHARINGS) + ";"
                + activity.getString(R.string.ADDRESSBOOK) + ";" + activity.getString(R.string.PROFILE) + ";Les Fnac;",
                tabs.toString());
        // The fifth tab, at index 4, is the one selected when the dashboard opens.
        assertEquals(actionBar.getTabAt(4), actionBar.getSelectedTab());

        // Each shortcut starts GlobalActivity with a tab name in the SELECTED_TAB extra.
        // assertOpensGlobalOn takes the next started intent, so each click is checked before the
        // next one is made.
        activity.findViewById(R.id.btnMyDocs).performClick();
        assertOpensGlobalOn(activity, "files");
        activity.findViewById(R.id.btnMySynchros).performClick();
        // The synchronisations shortcut also opens the files tab but adds SELECT_ROOT_FOLDER set
        // to 3; the default of 0 would show if the extra were missing.
        assertEquals(3, assertOpensGlobalOn(activity, "files").getIntExtra("SELECT_ROOT_FOLDER", 0));
        activity.findViewById(R.id.btnMyShares).performClick();
        assertOpensGlobalOn(activity, "sharings");
        activity.findViewById(R.id.btnMyContacts).performClick();
        assertOpensGlobalOn(activity, "addressbook");
        // Selecting the tab at index 3 starts GlobalActivity on "profile".
        actionBar.selectTab(actionBar.getTabAt(3));
        assertOpensGlobalOn(activity, "profile");
    }

    @Test
    public void theStoreListShowsTheStoresByRegionAndOpensTheMapAtAStore() throws Exception {
        DashboardActivity activity = logInAndOpenDashboard(new File("stubs/server/data"));
        ActionBar actionBar = activity.getSupportActionBar();
        // The "Les Fnac" tab is selected: tapping it again opens the list.
        actionBar.selectTab(actionBar.getTabAt(4));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(FnacListActivity.class.getName(), started.getComponent().getClassName());

        // The list activity is built from the very intent the dashboard started, so any extras
        // that intent carried are kept.
        FnacListActivity list = Robolectric.buildActivity(FnacListActivity.class, started).setup().get();
        // Lets pending work finish before the list is read.
        app.idle();
        // The ListView has no id to look up, so it is taken as the first child of the content
        // frame.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The five rows mix region names and stores: row 0 is "North", row 3 is "South", and row 4
        // is a store. The adapter reports row 3 as disabled.
        assertEquals(5, listView.getCount());
        assertEquals("North", listView.getItemAtPosition(0));
        assertEquals("South", listView.getItemAtPosition(3));
        View row = listView.getAdapter().getView(4, null, listView);
        assertEquals("Sample Store Old Town", ((TextView) row.findViewById(R.id.fnacName)).getText().toString());
        assertFalse(listView.getAdapter().isEnabled(3));

        // Clicking the store row starts a geo: ACTION_VIEW whose query is the store's address,
        // URL-encoded with %20 for spaces and %2C for the comma.
        listView.performItemClick(row, 4, 4);
        Intent map = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=48%20Demo%20Street%2C%2013000%20Mockport", map.getData().toString());
    }

    /**
     * Logging back in from the dashboard reads the workspace's security options again: here the
     * workspace has turned on the wipe on logout meanwhile (the stand-in restarted with it).
     */
    @Test
    public void loggingOutShowsTheLoginDialogAndLoggingBackInAppliesTheWorkspacePolicies() throws Exception {
        DashboardActivity activity = logInAndOpenDashboard(new File("stubs/server/data"));
        // Auto sync is turned on in the app's private preferences and one alarm is scheduled, so
        // its later disappearance shows that logout cancelled it.
        activity.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_AUTO_SYNC_ENABLED", true).commit();
        SynchronizationServiceHelper.scheduleAutoSyncToDate(new Date(System.currentTimeMillis() + 60000), activity);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        logOut(activity);
        // With the wipe not forced, logout asks whether to wipe the user's data; the negative
        // button keeps the data, and the user is still logged out.
        AlertDialog wipe = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.CONFIRM_WIPE_USER_DATA), Shadows.shadowOf(wipe).getMessage().toString());
        wipe.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the checks that follow.
        ShadowLooper.idleMainLooper();
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
        assertEquals(0, alarms.getScheduledAlarms().size());
        // The dashboard asks for the credentials itself: no other screen comes on top.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
        // After logout the action bar has no tabs and shows an empty user name.
        assertEquals(0, activity.getSupportActionBar().getTabCount());
        assertEquals("", userName(activity));

        // The data directory is copied to a fresh "data" folder, so only the copy's options.xml is
        // edited and the shared data stays as it is.
        File data = folder.newFolder("data");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        Path options = new File(data, "options.xml").toPath();
        // The replace sets forceDataWypeAfterDisconnect to value true and enable true. It needs
        // the exact attribute text, and leaves the file unchanged if that text differs.
        Files.write(options, new String(Files.readAllBytes(options), StandardCharsets.UTF_8).replace(
                "\"forceDataWypeAfterDisconnect\" value=\"false\" enable=\"false\"",
                "\"forceDataWypeAfterDisconnect\" value=\"true\" enable=\"true\"").getBytes(StandardCharsets.UTF_8));
        // The new server reuses the first server's storage folder, so jdoe's files stay and only
        // the options change. The first server keeps running until tearDown.
        restarted = StubServer.start(0, 0, storage, data);
        logIn(activity, restarted);
        waitUntilSetUp(activity, "John Doe");
        // A count of 5 tabs shows that the dashboard rebuilt its tabs after the second login.
        assertEquals(5, activity.getSupportActionBar().getTabCount());

        // No question: the data is wiped at once.
        logOut(activity);
        assertFalse(OperationServiceV2.getInstance().isAuthenticatedInApp());
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Starts the app, logs jdoe in, then opens the dashboard from its launcher entry: the app's
     * screen goes to the background.
     */
    private DashboardActivity logInAndOpenDashboard(File data) throws Exception {
        // Creates the storage folder here and keeps it in a field, so the logout test can restart
        // a server on it.
        storage = folder.newFolder("storage");
        app = new AppDriver(StubServer.start(0, 0, storage, data));
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        // Pausing and stopping the launcher activity's controller sends it to the background
        // before the dashboard is built.
        app.controller.pause().stop();

        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(
                context.getPackageName());
        // Resolves the package's MAIN/LAUNCHER activities. GlobalActivity is expected first and
        // DashboardActivity second, in the order queryIntentActivities returns them.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(GlobalActivity.class.getName(), launchers.get(0).activityInfo.name);
        assertEquals(DashboardActivity.class.getName(), launchers.get(1).activityInfo.name);
        main.setClassName(context, launchers.get(1).activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, main).setup().get();
        waitUntilSetUp(activity, "John Doe");
        return activity;
    }

    /**
     * Waits until the policy check is over and the server's profile has given the user's name.
     */
    private void waitUntilSetUp(final DashboardActivity activity, final String name) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold at the same moment: no progressDialog fragment, and
                // the expected name shown in the bar.
                return activity.getSupportFragmentManager().findFragmentByTag("progressDialog") == null
                        && name.equals(userName(activity));
            }
        });
    }

    /**
     * Reads the name straight from the custom action bar's TextView; after logout this is an empty
     * string.
     */
    private static String userName(DashboardActivity activity) {
        View bar = activity.getSupportActionBar().getCustomView();
        return ((TextView) bar.findViewById(R.id.txtViewUsername)).getText().toString();
    }

    private Intent assertOpensGlobalOn(DashboardActivity activity, String tab) {
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // only once.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(tab, started.getStringExtra("SELECTED_TAB"));
        return started;
    }

    /**
     * Logs out from the dashboard's menu, after confirming.
     */
    private void logOut(DashboardActivity activity) {
        // Clicks the menu item through the shadow; the confirmation dialog must show
        // CONFIRM_DISCONNECT before its positive button is pressed.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.CONFIRM_DISCONNECT),
                Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the steps the logout posted, including showing any wipe question that follows it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Logs jdoe in through the dashboard's login dialog, as AppDriver does on the app's start.
     */
    private void logIn(final DashboardActivity activity, StubServer server) {
        // Fills the dialog of the fragment tagged loginDialog. checkBoxOptions is checked before
        // the server address is entered, and SSL is turned off for the plain HTTP port.
        View form = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog"))
                .getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.editTxtLogin)).setText("jdoe");
        ((EditText) form.findViewById(R.id.editTxtPassword)).setText("secret");
        ((EditText) form.findViewById(R.id.editTxtWorkspace)).setText("ws1");
        ((CheckBox) form.findViewById(R.id.checkBoxOptions)).setChecked(true);
        ((EditText) form.findViewById(R.id.editTxtServer)).setText("127.0.0.1:" + server.httpPort());
        ((CheckBox) form.findViewById(R.id.useSSL)).setChecked(false);
        // Lets posted UI updates settle before the login button is clicked.
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btnLogin).performClick();
        // A finished login shows here as the loginDialog fragment being gone, so the test waits
        // for that.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("loginDialog") == null;
            }
        });
    }
}
