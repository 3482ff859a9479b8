package com.ixlalor.jam.mobile.android.tablet.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;
import com.ixlalor.jam.mobile.android.tablet.common.AppUtils;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;

import java.io.File;

/**
 * Activity displaying the dashboard (user information, shortcuts...)
 */
public class DashboardActivity extends JamActivity implements LoginDialogFragment.LoginListener {

    private ImageView imgProfilePic;
    private TextView txtViewUsername;
    private Button btnMyDocs, btnMySynchros, btnMyShares, btnMyContacts;

    /**
     * Setup order matters: the configuration check runs before any view exists, and the shortcut
     * listeners are attached after the authentication branch.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check errors in configuration
        Configuration.checkConfiguration(getApplicationContext());

        // Display dashboard
        setContentView(R.layout.dashboard);

        btnMyDocs = (Button) findViewById(R.id.btnMyDocs);
        btnMySynchros = (Button) findViewById(R.id.btnMySynchros);
        btnMyShares = (Button) findViewById(R.id.btnMyShares);
        btnMyContacts = (Button) findViewById(R.id.btnMyContacts);

        final ActionBar actionBar = getSupportActionBar();
        final RelativeLayout actionBarCustomView = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.user_info_action_bar_custom, null);

        imgProfilePic = (ImageView) actionBarCustomView.findViewById(R.id.imgProfile);
        txtViewUsername = (TextView) actionBarCustomView.findViewById(R.id.txtViewUsername);

        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.END);
        actionBar.setCustomView(actionBarCustomView, params);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_USE_LOGO);

        // Login dialog fragment
        final Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("loginDialog");
        // After a configuration change the fragment manager restores the login dialog, but not its
        // listener. Re-attaching it lets onUserLogged still reach this new activity instance.
        if (loginFragment != null) {
            ((LoginDialogFragment) loginFragment).setLoginListener(this);
        }

        // Check that user is authenticated
        if (OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            // The session exists locally but not on the server. Reconnect first, and fill the
            // dashboard only once the server confirms the user.
            if (!OperationServiceV2.getInstance().isAuthenticatedWithServer()) {
                OperationServiceV2.getInstance().connectWithServer(new BaseOperationResultListener<User>(this) {
                    @Override
                    public void operationFinished(final Operation operation, final User result) {
                        super.operationFinished(operation, result);
                        fillDashboard();
                    }

                    @Override
                    public void operationFailed(final Operation operation, final OperationException exception) {
                        Toast.makeText(DashboardActivity.this, R.string.AUTH_FAILED, Toast.LENGTH_SHORT).show();

                        // When the device is online, a failed reconnect is not caused by
                        // connectivity, so the local session is dropped. When offline, the base
                        // listener's default handling applies instead.
                        if (AndroidUtils.isOnline(DashboardActivity.this)) {
                            OperationServiceV2.getInstance().disconnect(null, true);
                        } else {
                            // Handle this situation through default mechanism
                            super.operationFailed(operation, exception);
                        }
                    }
                });
            } else {
                fillDashboard();
            }
        } else {
            // Not logged: ask for user to log in
            showLoginDialog();
        }

        // Listen on shortcut buttons
        btnMyDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Start GlobalActivity with list of files
                final Intent intent = new Intent(DashboardActivity.this, GlobalActivity.class);
                // Extra names are keys read by GlobalActivity; they must match there.
                intent.putExtra("SELECTED_TAB", "files");
                startActivity(intent);
            }
        });
        btnMySynchros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Start GlobalActivity with list of files, and display the
                // "sync folder" root folder
                final Intent intent = new Intent(DashboardActivity.this, GlobalActivity.class);
                intent.putExtra("SELECTED_TAB", "files");
                intent.putExtra("SELECT_ROOT_FOLDER", 3);
                startActivity(intent);
            }
        });

        btnMyShares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The sharings tab exists only when the user is not a contact. Selecting the tab
                // fires onTabSelected, which opens GlobalActivity.
                selectTabByTag("sharings");
            }
        });

        btnMyContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The address book tab exists only for a non-contact user, as above.
                selectTabByTag("addressbook");
            }
        });

        // Warn user if no Internet access
        if (!AndroidUtils.isOnline(this)) {
            Toast.makeText(this, R.string.NO_INTERNET_ACCESS, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check that user is authenticated
        if (OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            // Tabs are built only when none exist, so this is cheap on every resume after the
            // first.
            final User user = OperationServiceV2.getInstance().getActualUser();

            // Display tabs with user information
            setupTabs(user);

            // Fill user name
            fillAccountInfosFields(user);
            // Load profile picture
            loadProfilePicture(user);

            final ActionBar actionBar = getSupportActionBar();
            // Select the last tab if it is not already selected
            if (!actionBar.getSelectedTab().equals(actionBar.getTabAt(actionBar.getTabCount() - 1))) {
                actionBar.selectTab(actionBar.getTabAt(actionBar.getTabCount() - 1));
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        // This menu is inflated before the superclass adds its own items to the same menu.
        // Returning true makes the menu shown.
        inflater.inflate(R.menu.fnac_menu_items, menu);
        super.onCreateOptionsMenu(menu);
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
    protected void onUserDisconnected() {
        // Clears the sync settings as every screen does, but stays on the dashboard.
        SynchronizationServiceHelper.clearSyncParemeters(this);
        // Clears the dashboard (tabs included) and asks for credentials again.
        showLoginDialog();
    }

    /**
     * (re)fill the dashboard and tabs with user information. Download profile picture
     */
    public void fillDashboard() {
        // Cached user data is shown immediately; server calls below then refresh it.
        final User user = OperationServiceV2.getInstance().getActualUser();

        // Display tabs with user information
        setupTabs(user);

        // Fill user name
        fillAccountInfosFields(user);

        // Load profile picture
        loadProfilePicture(user);

        // If this is NOT a contact
        if (!user.isContact()) {
            // Profile details are only requested for non-contact users.
            OperationServiceV2.getInstance().getProfileInformations(user, new BaseOperationResultListener<User>(this) {
                @Override
                public void operationFinished(final Operation operation, final User result) {
                    super.operationFinished(operation, result);

                    // A null result empties the whole dashboard through fillAccountInfosFields.
                    fillAccountInfosFields(result);
                }
            });
        }

        if (Configuration.isPackFnac()) {
            // Launch picture download
            OperationServiceV2.getInstance().downloadProfilePicture(new BaseOperationResultListener<File>(this) {
                @Override
                public void operationFinished(final Operation operation, final File result) {
                    super.operationFinished(operation, result);
                    // Reloads using the user captured above, so the picture path is the one for
                    // the user shown when the download started.
                    loadProfilePicture(user);
                }
            });
        }
    }

    /**
     * Setup tabs, if there aren't any. Create them according to user type (e.g. whether it has access to shares and
     * contacts)
     * 
     * @param user
     *            the {@link User} currently logged in
     */
    private void setupTabs(final User user) {
        final ActionBar actionBar = getSupportActionBar();

        // If no tab present (first call after loading)
        if (actionBar.getTabCount() <= 0) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Added unselected so that building tabs does not fire onTabSelected and launch
            // GlobalActivity.
            actionBar.addTab(actionBar.newTab().setText(R.string.ONLINE_FILES).setTag("files")
                    .setTabListener(tabListener), false);
            if (!user.isContact()) {
                actionBar.addTab(actionBar.newTab().setText(R.string.SHARINGS).setTag("sharings")
                        .setTabListener(tabListener), false);
                actionBar.addTab(
                        actionBar.newTab().setText(R.string.ADDRESSBOOK).setTag("addressbook")
                                .setTabListener(tabListener), false);
            }
            actionBar.addTab(actionBar.newTab().setText(R.string.PROFILE).setTag("profile")
                    .setTabListener(tabListener), false);
            // The only tab without a tag, and the only one added selected. The tab listener
            // recognises it by the empty tag, so selecting it never starts an activity.
            actionBar.addTab(actionBar.newTab().setText("Les Fnac").setTabListener(tabListener), true);
        }
    }

    /**
     * Fill user name. Empty the dashboard if user is null.
     * 
     * @param user
     *            the user to display
     */
    private void fillAccountInfosFields(final User user) {
        if (user == null) {
            emptyDashboard();
        } else {
            // Missing names are printed as "null" by string concatenation.
            txtViewUsername.setText(user.getFirstname() + " " + user.getLastname());
        }
    }

    /**
     * Load user profile picture in the view. Default picture if it doesn't exist
     * 
     * @param user
     *            the user to display profile picture
     */
    private void loadProfilePicture(final User user) {
        final File pictureFile = JamUtils.getPathForPictureProfile(user);
        // Falls back to the bundled picture until a download has written the file.
        if (pictureFile.exists()) {
            final Uri imageUri = Uri.fromFile(pictureFile);
            imgProfilePic.setImageURI(imageUri);
        } else {
            // Set default picture
            imgProfilePic.setImageResource(R.drawable.profil);
        }
        imgProfilePic.setVisibility(View.VISIBLE);
    }

    /**
     * Remove account information from dashboard.
     */
    private void emptyDashboard() {
        // Leaves the tab count at 0 so setupTabs rebuilds the tabs after the next login.
        getSupportActionBar().removeAllTabs();
        txtViewUsername.setText("");
        imgProfilePic.setImageResource(R.drawable.profil);
        // GONE hides the picture while logged out; loadProfilePicture makes it visible again.
        imgProfilePic.setVisibility(View.GONE);
    }

    /**
     * Empty the dashboard and display the login dialog; {@link #fillDashboard()} is called when the user has logged.
     */
    private void showLoginDialog() {
        emptyDashboard();
        AppUtils.showLoginDialog(this, this);
    }

    private void selectTabByTag(final String tag) {
        final ActionBar actionBar = getSupportActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            final ActionBar.Tab tab = actionBar.getTabAt(i);
            if (tag.equals(tab.getTag())) {
                actionBar.selectTab(tab);
                return;
            }
        }
    }

    @Override
    public void onUserLogged(final User user) {
        super.onUserLogged(user);
        fillDashboard();
    }

    /**
     * Tags route content tabs to GlobalActivity; the untagged tab is the Fnac tab.
     */
    private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            final String tag = (String) tab.getTag();
            if (TextUtils.isEmpty(tag)) {
                Log.d("kim", "kim");
            }
        }

        @Override
        public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            final String tag = (String) tab.getTag();
            // The content tab stays selected after launching, which is why onResume moves the
            // selection back to the Fnac tab.
            if (!TextUtils.isEmpty(tag)) {
                final Intent intent = new Intent(DashboardActivity.this, GlobalActivity.class);
                intent.putExtra("SELECTED_TAB", tag);
                startActivity(intent);
            }
        }

        @Override
        public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            final String tag = (String) tab.getTag();
            // If the Fnac tab (no tag) has been reselected, display the Fnac list
            if (TextUtils.isEmpty(tag)) {
                final Intent intent = new Intent(getBaseContext(), FnacListActivity.class);
                startActivity(intent);
            }
        }
    };
}
