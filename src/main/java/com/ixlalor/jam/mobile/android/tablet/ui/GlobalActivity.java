package com.ixlalor.jam.mobile.android.tablet.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.AppUtils;
import com.ixlalor.jam.mobile.android.tablet.common.PostOffice;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookDetailsFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookListFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.FolderContentFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.FolderTreeFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileCategoryListFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.SharingDetailsFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.SharingsListFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.SyncedFolderListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home activity. Once the user is logged in, it shows one action bar tab per part of the
 * application, each with its fragments in two panes: a list on the left (R.id.leftPane) and the
 * details of its selection on the right (R.id.rightPane).
 * <ul>
 * <li>"files": folder tree | folder content;</li>
 * <li>"syncs": synced folders, alone in the right pane (the left pane is hidden); the list shows
 * the content of a synced folder in a dialog;</li>
 * <li>"sharings": sharings list | sharing details (not for contact users);</li>
 * <li>"addressbook": address book list | contact details (not for contact users);</li>
 * <li>"profile": profile categories | the chosen category.</li>
 * </ul>
 * The fragments of a tab are created the first time the tab is shown and are detached, not
 * destroyed, while another tab is shown, so each tab keeps its state. The extra "SELECTED_TAB"
 * names the tab to show, also for an intent delivered to the running activity.
 * <p>
 * The fragments talk to each other through this activity: the folder tree and the folder content
 * through the methods below and the PostOffice messages JamActivity.MSG_SUB_CAT_GO_TO_FOLDER and
 * MSG_SUB_CAT_LOAD_FOLDER_CONTENT.
 */
public class GlobalActivity extends JamActivity implements AddressbookListFragment.ContactListCallBack,
        ProfileCategoryListFragment.ProfileCategoryListCallback {

    public static final String EXTRA_SELECTED_TAB = "SELECTED_TAB";

    public static final String TAB_FILES = "files";
    public static final String TAB_SYNCS = "syncs";
    public static final String TAB_SHARINGS = "sharings";
    public static final String TAB_ADDRESSBOOK = "addressbook";
    public static final String TAB_PROFILE = "profile";

    private static final String[] TABS = { TAB_FILES, TAB_SYNCS, TAB_SHARINGS, TAB_ADDRESSBOOK, TAB_PROFILE };

    /** Fragment tags are the tab name followed by the pane. */
    private static final String LEFT = ":left";
    private static final String RIGHT = ":right";

    /** Tag SyncedFolderListFragment gives to its folder content dialog. */
    private static final String SYNCED_FOLDER_PREVIEW_TAG = "preview";

    private static final String STATE_CURRENT_TAB = "currentTab";

    private static final int REQUEST_EDIT_CONTACT = 30;

    /** Tab shown now, or to show once the user is logged in. */
    private String currentTab = TAB_FILES;

    /** Tab asked by the last intent, applied by the next {@link #setupActivity()}. */
    private String requestedTab;

    /**
     * Fragments created by this instance, by tag. A fragment just added is not found by tag until
     * its transaction has run, and this map avoids creating it twice meanwhile. Fragments restored
     * after a re-creation are found by tag.
     */
    private final Map<String, Fragment> createdFragments = new HashMap<String, Fragment>();

    private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            showTab((String) tab.getTag());
        }

        @Override
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            // showTab detaches the fragments of the other tabs.
        }

        @Override
        public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        }
    };

    // ------------------------------------------------------------------------------------------
    // Life cycle
    // ------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global);

        // A login dialog restored after a configuration change has lost its listener: without it,
        // a successful login would not reach onUserLogged.
        final Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(AppUtils.LOGIN_FRAGMENT_TAG);
        if (loginFragment != null) {
            ((LoginDialogFragment) loginFragment).setLoginListener(this);
        }

        if (savedInstanceState != null && savedInstanceState.getString(STATE_CURRENT_TAB) != null) {
            currentTab = savedInstanceState.getString(STATE_CURRENT_TAB);
        } else {
            requestedTab = getIntent().getStringExtra(EXTRA_SELECTED_TAB);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // FolderTreeFragment reads its extras from getIntent().
        setIntent(intent);
        // onResume follows, and its setup selects the tab.
        if (intent.getStringExtra(EXTRA_SELECTED_TAB) != null) {
            requestedTab = intent.getStringExtra(EXTRA_SELECTED_TAB);
        }
    }

    @Override
    protected void onStart() {
        // The user may have been disconnected while this activity was stopped, or the fragments may
        // come back from a saved state without a logged-in user. Their views need the user, so they
        // are removed before they start.
        if (!OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            clearUserInterface();
            getSupportFragmentManager().executePendingTransactions();
        }
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAB, currentTab);
    }

    /**
     * Runs after each resume and after the login, once the security policies are checked: shows
     * the action bar again (hidden while the login was shown), hides the splash screen, builds the
     * tabs if needed and shows the requested or current tab. Running it again changes nothing.
     */
    @Override
    public void setupActivity() {
        super.setupActivity();

        final View splashScreen = findViewById(R.id.splashscreen);
        if (splashScreen != null) {
            splashScreen.setVisibility(View.GONE);
        }
        final ActionBar actionBar = getSupportActionBar();
        actionBar.show();

        setupTabs(OperationServiceV2.getInstance().getActualUser());

        final String tab = requestedTab != null ? requestedTab : currentTab;
        requestedTab = null;
        selectTab(tab);
    }

    @Override
    protected void onUserDisconnected() {
        // The fragments need a logged-in user: they go first, then the home activity is started
        // again with the login.
        clearUserInterface();
        currentTab = TAB_FILES;
        requestedTab = null;
        super.onUserDisconnected();
    }

    @Override
    public void onConnectivityChanged(final boolean reachable) {
        super.onConnectivityChanged(reachable);
        for (final String tab : TABS) {
            for (final String pane : new String[] { LEFT, RIGHT }) {
                final Fragment fragment = findTabFragment(tab + pane);
                if (fragment instanceof JamEventHandler && isShown(fragment)) {
                    ((JamEventHandler) fragment).onConnectivityChanged(reachable);
                }
            }
        }
    }

    /**
     * Back first closes the file properties panel, then walks back through the folder history;
     * the folder tree asks for a second Back before leaving.
     */
    @Override
    public void onBackPressed() {
        if (TAB_FILES.equals(currentTab)) {
            final FolderContentFragment content = getShownFragment(TAB_FILES + RIGHT, FolderContentFragment.class);
            if (content != null && content.isPropertyBoxVisible()) {
                content.hidePropertiesBox(true);
                return;
            }
            final FolderTreeFragment tree = getShownFragment(TAB_FILES + LEFT, FolderTreeFragment.class);
            if (tree != null && tree.backToPreviousFolder()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            menu.add(Menu.NONE, R.id.menu_disconnect, Menu.CATEGORY_SECONDARY, R.string.DISCONNECT).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_disconnect) {
            AppUtils.disconnect(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results of the fragments' own requests are routed to them by the super class.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_CONTACT && resultCode == Activity.RESULT_OK && data != null) {
            // The list reloads from the cache, where the edit has been saved, and selects the
            // contact.
            notifyContactListChanged((Contact) data.getSerializableExtra(AddressBookEditActivity.EXTRA_CONTACT));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files tab
    // ------------------------------------------------------------------------------------------

    /**
     * Loads a folder in the folder content. The folder tree keeps the history itself, so
     * addToHistory changes nothing here. The message waits in the PostOffice if the content is
     * not listening yet.
     */
    public void loadFolder(final Item folder, final boolean addToHistory) {
        getJamPostOffice().sendMessage(new PostOffice.Message(MSG_SUB_CAT_LOAD_FOLDER_CONTENT, folder));
    }

    /**
     * Shows the files tab and opens the folder in the tree, which then loads it in the content.
     */
    public void goToFolder(final Item folder) {
        // Sent first: a folder tree starting after this message skips its default folder and opens
        // this one.
        getJamPostOffice().sendMessage(new PostOffice.Message(MSG_SUB_CAT_GO_TO_FOLDER, folder));
        selectTab(TAB_FILES);
    }

    /**
     * Opens the parent of the current folder.
     *
     * @return false if there is no parent to go to
     */
    public boolean goToParentFolder() {
        final FolderTreeFragment tree = getShownFragment(TAB_FILES + LEFT, FolderTreeFragment.class);
        return tree != null && tree.goToParentFolder();
    }

    /** The content of a folder has come from the server: the tree updates its sub-folders. */
    public void notifyFolderLoaded(final Item folder, final List<Item> items) {
        final FolderTreeFragment tree = getShownFragment(TAB_FILES + LEFT, FolderTreeFragment.class);
        if (tree != null) {
            tree.folderLoaded(folder, items);
        }
    }

    /** A folder has been chosen in the folder content: the tree selects and opens it. */
    public void notifyFolderSelected(final Item folder) {
        final FolderTreeFragment tree = getShownFragment(TAB_FILES + LEFT, FolderTreeFragment.class);
        if (tree != null) {
            tree.folderSelected(folder);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sharings tab
    // ------------------------------------------------------------------------------------------

    /**
     * Shows a sharing in the details pane, or the empty message for null. Both panes are always
     * on screen, so keepOnScreen changes nothing.
     */
    public void showSharingDetails(final Sharing sharing, final boolean keepOnScreen) {
        final SharingDetailsFragment details = getShownFragment(TAB_SHARINGS + RIGHT, SharingDetailsFragment.class);
        if (details != null) {
            details.showDetails(sharing);
        }
    }

    /** A sharing has been changed from its details: the list is redrawn. */
    public void notifySharingDataChanged() {
        final SharingsListFragment list = getShownFragment(TAB_SHARINGS + LEFT, SharingsListFragment.class);
        if (list != null) {
            list.notifySharingDataChanged();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Address book tab
    // ------------------------------------------------------------------------------------------

    /**
     * Shows a contact or a group in the details pane, or the empty message for null. Both panes
     * are always on screen, so collapseActionBar changes nothing.
     */
    @Override
    public void showContactDetails(final Contact contact, final boolean collapseActionBar) {
        final AddressbookDetailsFragment details = getShownFragment(TAB_ADDRESSBOOK + RIGHT,
                AddressbookDetailsFragment.class);
        if (details != null) {
            details.showContactDetails(contact);
        }
    }

    /**
     * Opens the contact form, empty for null (new contact). A saved contact comes back in
     * {@link #onActivityResult(int, int, Intent)}.
     */
    public void editContactDetails(final Contact contact) {
        final Intent intent = new Intent(this, AddressBookEditActivity.class);
        intent.putExtra(AddressBookEditActivity.EXTRA_CONTACT, contact);
        startActivityForResult(intent, REQUEST_EDIT_CONTACT);
    }

    /**
     * The address book has changed: the list reloads and selects the contact (the first entry
     * for null).
     */
    public void notifyContactListChanged(final Contact contact) {
        final AddressbookListFragment list = getShownFragment(TAB_ADDRESSBOOK + LEFT, AddressbookListFragment.class);
        if (list != null) {
            list.contactsListHashChanged(contact);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Profile tab
    // ------------------------------------------------------------------------------------------

    /**
     * Puts the chosen category in the right pane, in place of the previous one. Both panes are
     * always on screen, so collapseFolders changes nothing.
     */
    @Override
    public void showProfileCategory(final Fragment itemFragment, final boolean collapseFolders) {
        final String tag = TAB_PROFILE + RIGHT;
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment previous = findTabFragment(tag);
        if (previous != null) {
            ft.remove(previous);
        }
        ft.add(R.id.rightPane, itemFragment, tag);
        createdFragments.put(tag, itemFragment);
        ft.commitAllowingStateLoss();
    }

    /** Opens the form of the profile; the account details read the user again when resumed. */
    public void editProfileDetails() {
        startActivity(new Intent(this, ProfileAccountEditActivity.class));
    }

    // ------------------------------------------------------------------------------------------
    // Tabs and panes
    // ------------------------------------------------------------------------------------------

    /**
     * Adds the tabs if there are none. Contact users have no sharings and no address book.
     */
    private void setupTabs(final User user) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar.getTabCount() > 0) {
            return;
        }
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Added unselected; selectTab then picks the one to show.
        addTab(actionBar, R.string.ONLINE_FILES, TAB_FILES);
        addTab(actionBar, R.string.label_my_syncs, TAB_SYNCS);
        if (!user.isContact()) {
            addTab(actionBar, R.string.SHARINGS, TAB_SHARINGS);
            addTab(actionBar, R.string.ADDRESSBOOK, TAB_ADDRESSBOOK);
        }
        addTab(actionBar, R.string.PROFILE, TAB_PROFILE);
    }

    private void addTab(final ActionBar actionBar, final int textResId, final String tag) {
        actionBar.addTab(actionBar.newTab().setText(textResId).setTag(tag).setTabListener(tabListener), false);
    }

    /**
     * Selects a tab of the action bar, the first one if the user has no such tab. Selecting the
     * tab shows its fragments; if it is already selected they are shown again.
     */
    private void selectTab(final String tag) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar.getTabCount() == 0) {
            // Not logged in yet: setupActivity will show it.
            if (tag != null) {
                currentTab = tag;
            }
            return;
        }
        int index = 0;
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            if (actionBar.getTabAt(i).getTag().equals(tag)) {
                index = i;
                break;
            }
        }
        final ActionBar.Tab tab = actionBar.getTabAt(index);
        if (actionBar.getSelectedTab() != tab) {
            actionBar.selectTab(tab);
        } else {
            showTab((String) tab.getTag());
        }
        // When the tabs are folded in a drop-down list, the list does not follow a selection made
        // from the code.
        UiUtils.actionBarCompacTabHack(actionBar, index);
    }

    /**
     * Shows the fragments of a tab in the panes and detaches those of the other tabs. The right
     * pane is filled first: the left list tells the right pane about its selection as soon as it
     * starts.
     */
    private void showTab(final String tab) {
        currentTab = tab;
        final View leftPane = findViewById(R.id.leftPane);
        if (leftPane != null) {
            leftPane.setVisibility(TAB_SYNCS.equals(tab) ? View.GONE : View.VISIBLE);
        }
        showPaneFragment(tab, RIGHT, R.id.rightPane);
        showPaneFragment(tab, LEFT, R.id.leftPane);
    }

    /**
     * Attaches the fragment of a tab in a pane, creating it the first time, and detaches the
     * fragments the other tabs have in that pane. Attaching an attached fragment or detaching a
     * detached one does nothing, so the same transaction can be committed again.
     */
    private void showPaneFragment(final String tab, final String pane, final int paneId) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (final String other : TABS) {
            if (!other.equals(tab)) {
                final Fragment fragment = findTabFragment(other + pane);
                if (fragment != null) {
                    ft.detach(fragment);
                }
            }
        }
        Fragment fragment = findTabFragment(tab + pane);
        if (TAB_PROFILE.equals(tab) && RIGHT.equals(pane)) {
            // The category list gives a new category fragment each time it starts, which replaces
            // the detached one.
        } else if (fragment != null) {
            ft.attach(fragment);
        } else {
            fragment = newTabFragment(tab + pane);
            if (fragment != null) {
                // FolderContentFragment is a DialogFragment: added to a container, it is shown in
                // the pane and not as a dialog.
                ft.add(paneId, fragment, tab + pane);
                createdFragments.put(tab + pane, fragment);
            }
        }
        // The state may already be saved when the policy check ends in the background; the next
        // resume shows the tab again anyway.
        ft.commitAllowingStateLoss();
    }

    /**
     * New fragment for a tag, or null for a pane that stays empty (the profile category is given
     * by the category list).
     */
    private Fragment newTabFragment(final String tag) {
        if ((TAB_FILES + LEFT).equals(tag)) {
            return new FolderTreeFragment();
        } else if ((TAB_FILES + RIGHT).equals(tag)) {
            return new FolderContentFragment();
        } else if ((TAB_SYNCS + RIGHT).equals(tag)) {
            return new SyncedFolderListFragment();
        } else if ((TAB_SHARINGS + LEFT).equals(tag)) {
            return new SharingsListFragment();
        } else if ((TAB_SHARINGS + RIGHT).equals(tag)) {
            return new SharingDetailsFragment();
        } else if ((TAB_ADDRESSBOOK + LEFT).equals(tag)) {
            return new AddressbookListFragment();
        } else if ((TAB_ADDRESSBOOK + RIGHT).equals(tag)) {
            return new AddressbookDetailsFragment();
        } else if ((TAB_PROFILE + LEFT).equals(tag)) {
            return new ProfileCategoryListFragment();
        }
        return null;
    }

    private Fragment findTabFragment(final String tag) {
        final Fragment fragment = createdFragments.get(tag);
        return fragment != null ? fragment : getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The fragment of a tag if it is of the given class and its view is on screen, null otherwise.
     */
    private <F extends Fragment> F getShownFragment(final String tag, final Class<F> fragmentClass) {
        final Fragment fragment = findTabFragment(tag);
        return fragmentClass.isInstance(fragment) && isShown(fragment) ? fragmentClass.cast(fragment) : null;
    }

    private static boolean isShown(final Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() && fragment.getView() != null;
    }

    /**
     * Removes the tabs and every fragment bound to the logged-in user.
     */
    private void clearUserInterface() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        for (final String tab : TABS) {
            for (final String pane : new String[] { LEFT, RIGHT }) {
                final Fragment fragment = findTabFragment(tab + pane);
                if (fragment != null) {
                    ft.remove(fragment);
                }
            }
        }
        final Fragment preview = fm.findFragmentByTag(SYNCED_FOLDER_PREVIEW_TAG);
        if (preview != null) {
            ft.remove(preview);
        }
        ft.commitAllowingStateLoss();
        createdFragments.clear();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
}
