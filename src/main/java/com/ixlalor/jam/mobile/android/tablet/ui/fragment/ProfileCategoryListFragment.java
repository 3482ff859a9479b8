/*
 * Builds the list of profile categories and opens the chosen one by passing a new fragment to the
 * host activity's callback. onCreate fills the adapter with the Account, Storage and Security
 * rows, adds an auto-sync row unless the no-cache policy is on, and restores the saved row index.
 * onActivityCreated binds the adapter to a single-choice list, and onStart opens the current row.
 * selectCategory is the single path for both startup and clicks: it records selectedPosition,
 * checks the row and hands an instance of the category's fragment class to showProfileCategory.
 * When passcode protection is on, the Security row opens only after the activity grants access to
 * the secured area.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;

import java.util.ArrayList;

public class ProfileCategoryListFragment extends SherlockListFragment {
    private static final String TAG = "ProfileCategoryListFragment";

    /** The listener for callbacks */
    public static interface ProfileCategoryListCallback {
        /**
         * collapseFolders is passed as false when onStart reopens a row and true when the user
         * clicks one.
         */
        public void showProfileCategory(Fragment itemFragment, boolean collapseFolders);
    }

    /**
     * Set in onAttach only when the host implements the interface; every category display goes
     * through it.
     */
    private ProfileCategoryListCallback callback;
    /**
     * The host activity cast in onAttach; it supplies the passcode check, the secured-area prompt
     * and the context for the About dialog.
     */
    private JamActivity jamActivity;

    /**
     * Index into the adapter of the row last shown; saved under "selected" and read back in
     * onCreate.
     */
    private int selectedPosition;
    private ProfileCategoryAdapter adapter;

    public ProfileCategoryListFragment() {
        selectedPosition = 0;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ProfileCategoryListCallback) {
            this.callback = (ProfileCategoryListCallback) activity;
        }
        // Any host that is not a JamActivity makes this cast throw ClassCastException.
        this.jamActivity = (JamActivity) activity;
        // Without this, onCreateOptionsMenu is not called and the About item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapter
        adapter = new ProfileCategoryAdapter(getActivity());
        // Insertion order fixes the positions: Account 0, Storage 1, Security 2 and auto-sync 3
        // when present. A saved index refers to this order.
        adapter.add(new ProfileCategory(ProfileAccountDetailsFragment.class, getString(R.string.ACCOUNT),
                R.drawable.profile_account));
        adapter.add(new ProfileCategory(ProfileStorageFragment.class, getString(R.string.STORAGE),
                R.drawable.profile_storage));
        adapter.add(new ProfileCategory(ProfileSecurityFragment.class, getString(R.string.SECURITY),
                R.drawable.profile_security));
        if (!isCacheDisabled()) {
            adapter.add(new ProfileCategory(ProfileAutoSynchroFragment.class, getString(R.string.AUTO_SYNC),
                    R.drawable.profile_auto_sync));
        }

        if (savedInstanceState != null) {
            // Restores the row saved in onSaveInstanceState. The first row is the default, and is
            // also used when the saved row is no longer listed.
            selectedPosition = savedInstanceState.getInt("selected", 0);
            // For example, a saved index of 3 (auto-sync) with the no-cache policy now on gives 3
            // >= 3 against a three-row list, so the Account row opens.
            if (selectedPosition >= adapter.getCount()) {
                selectedPosition = 0;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setting list layout
        getListView().setSelector(getResources().getDrawable(R.drawable.list_activated_background));
        // Single choice lets setItemChecked highlight one row at a time through the activated
        // selector.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Adapter
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This check runs on every start, so coming back to the screen with protection on lands on
        // Account instead of prompting for the passcode again.
        if (jamActivity.isPasscodeProtectionEnabled()) {
            ProfileCategory category = adapter.getItem(selectedPosition);
            if (category.fragmentClass == ProfileSecurityFragment.class) {
                // Selected fragment is pin management, without confirmation
                // return to first category
                selectedPosition = 0;
            }
        }

        // Click on the suitable item
        selectCategory(selectedPosition, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.profile_global, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate.
        outState.putInt("selected", selectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Only the About item is handled here; every other item goes to the superclass.
        if (R.id.menu_about == item.getItemId()) {
            showAboutDialog();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        selectCategory(position, true);
    }

    public boolean isCacheDisabled() {
        // Read afresh on each call; onCreate uses it to decide whether the auto-sync row is
        // listed.
        return SecurityPolicyManager.getInstance(getActivity()).isPolicyEnable("POLICY_NO_CACHE");
    }

    /**
     * Displays a profile category.
     */
    private void selectCategory(final int position, final boolean collapseBar) {
        // position must be below the adapter count, otherwise ArrayAdapter.getItem throws.
        final ProfileCategory category = adapter.getItem(position);

        if (category.fragmentClass == ProfileSecurityFragment.class && jamActivity.isPasscodeProtectionEnabled()) {
            // Reset item selection
            getListView().setItemChecked(selectedPosition, true);
            // If ask for secured area access, display the corresponding
            // fragment only if access is granted
            jamActivity.tryAccessingSecuredArea(new JamActivity.SecuredAreaAccessListener() {

                @Override
                public void onAccessGranted() {
                    // Update the selected item
                    selectedPosition = position;
                    // selectedPosition changes only on a grant, so a denied prompt leaves the
                    // earlier row checked and its fragment shown.
                    getListView().setItemChecked(position, true);
                    Fragment fragment = Fragment.instantiate(getActivity(), category.fragmentClass.getName());
                    callback.showProfileCategory(fragment, collapseBar);
                }

                @Override
                public void onAccessDenied() {
                }
            });

        } else {
            selectedPosition = position;
            getListView().setItemChecked(position, true);
            // setSelection scrolls the row into view; the secured path does not scroll.
            getListView().setSelection(position);
            // A new fragment is built by class name on every selection, so reselecting a row
            // starts that category from scratch.
            Fragment fragment = Fragment.instantiate(getActivity(), category.fragmentClass.getName());
            callback.showProfileCategory(fragment, collapseBar);
        }
    }

    private void showAboutDialog() {
        String version = "";
        try {
            // Flag 0 asks for the basic package info, which is enough for versionName.
            final PackageInfo packageInfo = jamActivity.getPackageManager().getPackageInfo(
                    jamActivity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
            Log.w(TAG, e);
        }

        // If the package lookup failed, the Version line has no number after it.
        String infos = getString(R.string.app_name) + "\n\nVersion : " + version;

        // The server URL is added only when AndroidUtils reports a debug build.
        if (AndroidUtils.isInDebugMode(jamActivity)) {
            infos += "\n\nServeur : " + Configuration.getHostUrl(jamActivity);
        }

        UiUtils.showAlertDialog(jamActivity, infos);
    }

    /**
     * Category model class
     */
    class ProfileCategory {
        /**
         * Fragment.instantiate creates this class by reflection, so it needs a public no-argument
         * constructor.
         */
        final Class<? extends Fragment> fragmentClass;
        final String label;
        final int iconResId;

        public ProfileCategory(final Class<? extends Fragment> fragmentClass, final String label, final int iconResId) {
            super();
            this.fragmentClass = fragmentClass;
            this.label = label;
            this.iconResId = iconResId;
        }

    }

    // Categories adapter
    private class ProfileCategoryAdapter extends ArrayAdapter<ProfileCategory> {

        private final LayoutInflater inflater;

        public ProfileCategoryAdapter(final Context context) {
            // Resource and text-view ids are 0 because getView inflates its own layout and never
            // uses the ArrayAdapter default binding.
            super(context, 0, 0, new ArrayList<ProfileCategory>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final ProfileCategory category = getItem(position);

            // Each call inflates a new row and ignores convertView; the list has at most four
            // rows.
            View view = inflater.inflate(R.layout.simple_list_item, parent, false);
            ((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(category.iconResId);
            ((TextView) view.findViewById(R.id.txtViewName)).setText(category.label);

            return view;
        }

    }
}
