/*
 * Checks GlobalActivity's login screen and its tabs and panes for a user stored straight into the
 * DAOs, with no active network, under Robolectric. start builds and sets up the activity, records
 * its controller and polls until the "progressDialog" fragment is gone, since setup happens after
 * a background check. selectTabByIntent delivers a single-top intent naming a tab, then pauses,
 * resumes and waits again. tearDown destroys every recorded activity and resets singletons, so no
 * listener or stored user reaches the next test.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.FolderContentFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.FolderTreeFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileAccountDetailsFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.SharingDetailsFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.SyncedFolderListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import pl.polidea.treeview.TreeViewList;

/**
 * GlobalActivity: login screen, then its tabs and panes for a logged-in user (offline, so that
 * no server is needed).
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalActivityTest {

    /**
     * Set in setUp by AppTestSupport.startConfiguration; used for intents, preferences and the
     * connectivity service.
     */
    private Context context;

    /**
     * Each controller built by start, so tearDown can destroy them all.
     */
    private final List<ActivityController<GlobalActivity>> controllers = new ArrayList<ActivityController<GlobalActivity>>();

    @Before
    public void setUp() throws Exception {
        context = AppTestSupport.startConfiguration();
    }

    /**
     * The PostOffice is shared by every activity of the process: the fragments of a test must stop
     * listening before the next test.
     */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<GlobalActivity> controller : controllers) {
            // Runs the lifecycle to destroy in order, so each fragment stops listening to the
            // shared post office.
            controller.pause().stop().destroy();
        }
        AppTestSupport.resetSingletons();
    }

    private ActivityController<GlobalActivity> start(Intent intent) {
        ActivityController<GlobalActivity> controller = Robolectric.buildActivity(GlobalActivity.class, intent).setup();
        controllers.add(controller);
        awaitSetup(controller);
        return controller;
    }

    /**
     * Each resume checks the security policies on a background thread, under a progress dialog,
     * and sets the activity up when they are checked.
     */
    private static void awaitSetup(ActivityController<GlobalActivity> controller) {
        // At most 250 rounds with 20 ms sleeps, about five seconds, before failing.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            // The progress dialog fragment goes away once the policies are checked and the
            // activity is set up.
            if (controller.get().getSupportFragmentManager().findFragmentByTag("progressDialog") == null) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set, then falls through to the failure.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("The security policies were not checked");
    }

    @Test
    public void withoutUserTheLoginIsShownOverTheSplashScreen() {
        // No user is stored, so the activity asks for a login.
        GlobalActivity activity = start(new Intent(context, GlobalActivity.class)).get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("files:left"));
    }

    @Test
    public void tabsSwapTheirFragmentsInThePanes() throws Exception {
        // The user must be stored before start, so that setup finds a logged-in user.
        Item reports = logInOffline();
        ActivityController<GlobalActivity> controller = start(new Intent(context, GlobalActivity.class));
        GlobalActivity activity = controller.get();

        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        // Five tabs are shown for a logged-in user.
        assertEquals(5, activity.getSupportActionBar().getTabCount());
        assertShown(activity, "files:left", FolderTreeFragment.class);
        assertShown(activity, "files:right", FolderContentFragment.class);

        // A notification brings the running activity to the synced folders.
        selectTabByIntent(controller, "syncs");
        assertShown(activity, "syncs:right", SyncedFolderListFragment.class);
        assertEquals(View.GONE, activity.findViewById(R.id.leftPane).getVisibility());
        // The synced folders tab has no left pane, so the tree fragment is detached, not removed.
        assertTrue(find(activity, "files:left").isDetached());

        selectTabByIntent(controller, "profile");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftPane).getVisibility());
        assertShown(activity, "profile:right", ProfileAccountDetailsFragment.class);

        // "Go to folder" of a synced folder: back to the files, with the folder selected in the
        // tree.
        activity.goToFolder(reports);
        // Loading the folder slides its properties panel out, in 200 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("files", activity.getSupportActionBar().getSelectedTab().getTag());
        TreeViewList tree = (TreeViewList) find(activity, "files:left").getView().findViewById(R.id.folderTree);
        ListAdapter rows = tree.getAdapter();
        // Three rows: saved files, the root and Reports.
        assertEquals(3, rows.getCount());
        assertEquals(reports, rows.getItem(tree.getCheckedItemPosition()));

        // Back goes to the previous folder of the tree (the root), not out of the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // Position 1 is the root, the previous folder of the tree.
        assertEquals(1, tree.getCheckedItemPosition());

        selectTabByIntent(controller, "sharings");
        // Recreating after the tab switch shows that the selected tab and detached fragments
        // survive.
        controller.recreate();
        awaitSetup(controller);
        assertShown(controller.get(), "sharings:right", SharingDetailsFragment.class);
        assertTrue(find(controller.get(), "files:left").isDetached());
    }

    @Test
    public void aClickOnTheCurrentFolderFoldsItsRowsAndKeepsItChecked() throws Exception {
        logInOffline();
        GlobalActivity activity = start(new Intent(context, GlobalActivity.class)).get();
        TreeViewList tree = (TreeViewList) find(activity, "files:left").getView().findViewById(R.id.folderTree);
        tree.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Measuring and laying out makes the list build its child views; without it getChildCount
        // is zero.
        tree.layout(0, 0, 600, 1000);
        // Saved files, the root, and its sub-folder indented one level.
        assertEquals(3, tree.getChildCount());
        assertEquals(0, tree.getChildAt(1).getPaddingLeft());
        assertTrue(tree.getChildAt(2).getPaddingLeft() > 0);
        assertEquals(1, tree.getCheckedItemPosition());

        // Clicking row 1, the folder already checked, folds its sub-folder away.
        tree.performItemClick(tree.getChildAt(1), 1, tree.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();

        assertEquals(2, tree.getAdapter().getCount());
        // Two rows remain and the root stays checked.
        assertEquals(1, tree.getCheckedItemPosition());
    }

    /**
     * Stores a user with a root folder holding "Reports" and marks it logged in, with no network.
     */
    private Item logInOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        User user = new User(7);
        user.setLogin("jdoe");
        user.setRootItemId(1000L);
        // User 7 matches the id stored in the preferences below.
        DAOFactory.getUserDAO().insert(user);
        Item root = user.getRootItem();
        DAOFactory.getItemDAO().insert(root);
        // Reports is built from the root's ids and user 7, so the tree shows it under the root.
        Item reports = new Item(11L, root.getItemId(), root.getParentId(), 7);
        reports.setName("Reports");
        reports.setFolder(true);
        DAOFactory.getItemDAO().insert(Arrays.asList(reports));
        // Marks user 7 as logged in; commit writes synchronously, so the activity reads it at
        // once.
        context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).edit().putInt("PREF_AUTH_USER_ID", 7)
                .commit();
        return reports;
    }

    private static void selectTabByIntent(ActivityController<GlobalActivity> controller, String tab) {
        // SINGLE_TOP delivers the intent to the running activity through newIntent instead of
        // starting another.
        controller.newIntent(new Intent(controller.get(), GlobalActivity.class).putExtra("SELECTED_TAB", tab)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The pause and resume around the new intent run the resume check again, hence the wait.
        controller.pause().resume();
        awaitSetup(controller);
    }

    private static Fragment find(GlobalActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void assertShown(GlobalActivity activity, String tag, Class<? extends Fragment> type) {
        Fragment fragment = find(activity, tag);
        // Checks the type, then that the fragment is attached and has a view, with the tag in each
        // failure message.
        assertTrue(tag, type.isInstance(fragment));
        assertFalse(tag, fragment.isDetached());
        assertNotNull(tag, fragment.getView());
    }
}
