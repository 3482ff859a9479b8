/*
 * Shows one sharing in detail: its name, type, status and dates, its items (the first few at once,
 * the rest behind a toggle) and its contacts with their download counts. showDetails is the one
 * place that fills the views. onCreateView calls it with the sharing restored from saved state or
 * held in the field, and callers can call it again later. The `sharing` field is shared by the
 * views, the options menu and the saved state. The menu offers resending the mail and disabling
 * the sharing. Disabling asks for confirmation and sends an update, and the enabled flag is put
 * back if the request fails.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.JamEventHandler;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

/**
 * The view fields are filled in onCreateView, so showDetails needs that call to have run first, or
 * it fails on the null layout fields.
 */
@TargetApi(11)
public class SharingDetailsFragment extends SherlockFragment implements JamEventHandler {

    /**
     * Number of items placed in the always-visible list; with 5 items, 3 go to firstItemsList and
     * the other 2 go to moreItemsList.
     */
    private static final int DEFAULT_NB_ITEMS_SHARED = 3;

    /** Parent activity. */
    private JamActivity activity;

    /** Displayed sharing. */
    private Sharing sharing;

    /**
     * Shown when a sharing is displayed; emptyMessage is shown in its place when the sharing is
     * null.
     */
    private View layoutSharingDetails;
    private ScrollView scrollSharingDetails;
    private TextView txtViewName;
    private TextView txtViewType;
    private TextView txtViewStatus;
    private TextView txtViewStartDate;
    private TextView txtViewEndDate;
    /**
     * Header showing the item count followed by the SHARED_FILES text.
     */
    private TextView txtViewItemSharedSection;
    /**
     * Toggle whose text switches between DISPLAY_ALL and REDUCE as moreItemsList is shown or
     * hidden.
     */
    private TextView txtViewDisplayAll;
    private ViewGroup contactsList;
    /**
     * Holds the first DEFAULT_NB_ITEMS_SHARED items, each followed by a divider view.
     */
    private ViewGroup firstItemsList;
    /**
     * Holds the remaining items; showDetails starts it as GONE and the toggle expands it.
     */
    private ViewGroup moreItemsList;
    private View emptyMessage;

    /** Cache date format for text views. */
    private DateFormat dateFormat;

    /**
     * Without setHasOptionsMenu(true), onCreateOptionsMenu is never called for this fragment.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a JamActivity, or this cast throws ClassCastException; the field is
        // used for the dialogs, the inflater and menu invalidation.
        this.activity = (JamActivity) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must be set before showDetails runs below, because showDetails formats dates with it; it
        // follows the activity's date settings.
        this.dateFormat = android.text.format.DateFormat.getDateFormat(this.activity);
        final View rootView = inflater.inflate(R.layout.sharing_details, container, false);
        this.txtViewName = (TextView) rootView.findViewById(R.id.txtViewName);
        this.txtViewName.setSelected(true);
        this.txtViewType = (TextView) rootView.findViewById(R.id.txtViewType);
        this.txtViewStatus = (TextView) rootView.findViewById(R.id.txtViewStatus);
        this.txtViewStartDate = (TextView) rootView.findViewById(R.id.txtViewStartDate);
        this.txtViewEndDate = (TextView) rootView.findViewById(R.id.txtViewEndDate);
        this.contactsList = (ViewGroup) rootView.findViewById(R.id.contactsList);
        this.txtViewItemSharedSection = (TextView) rootView.findViewById(R.id.txtViewItemsSharedSection);
        this.firstItemsList = (ViewGroup) rootView.findViewById(R.id.layoutFirstItems);
        this.moreItemsList = (ViewGroup) rootView.findViewById(R.id.layoutMoreItems);
        this.txtViewDisplayAll = (TextView) rootView.findViewById(R.id.btnDisplayAll);
        this.layoutSharingDetails = rootView.findViewById(R.id.layoutSharingDetails);
        this.scrollSharingDetails = (ScrollView) rootView.findViewById(R.id.scrollSharingDetails);
        this.emptyMessage = rootView.findViewById(R.id.empty);
        this.txtViewDisplayAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Visibility decides the state, so each click flips the list and the toggle text
                // together.
                if (SharingDetailsFragment.this.moreItemsList.getVisibility() != View.VISIBLE) {
                    SharingDetailsFragment.this.moreItemsList.setVisibility(View.VISIBLE);
                    SharingDetailsFragment.this.txtViewDisplayAll.setText(R.string.REDUCE);
                } else {
                    SharingDetailsFragment.this.moreItemsList.setVisibility(View.GONE);
                    SharingDetailsFragment.this.txtViewDisplayAll.setText(R.string.DISPLAY_ALL);
                }
            }
        });

        // Retrieve state
        if (savedInstanceState != null) {
            // Reads the value that onSaveInstanceState stored under the same "sharing" key.
            showDetails((Sharing) savedInstanceState.get("sharing"));
        } else {
            // With no saved state, the field is shown as it stands; null shows the empty message.
            showDetails(this.sharing);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreateView.
        outState.putSerializable("sharing", this.sharing);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu appears only for an enabled sharing, and showDetails invalidates the menu, so
        // the menu follows the displayed sharing.
        if (this.sharing != null && sharing.isEnabled()) {
            inflater.inflate(R.menu.sharing_details_menu, menu);
            // Both actions need the network; the state is read only when the menu is rebuilt.
            boolean enabled = this.activity.isInternetReachable();
            MenuItem menuItem = menu.findItem(R.id.menu_resend);
            menuItem.setEnabled(enabled);
            menu.findItem(R.id.menu_disable).setEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean res;
        if (item.getItemId() == R.id.menu_resend) {
            // A loading dialog is shown while the request runs, and a toast confirms success;
            // failure handling is left to BaseOperationResultListener.
            OperationServiceV2.getInstance().resendSharingMail(this.sharing, true,
                    new BaseOperationResultListener<Sharing>(activity, UiUtils.showLoadingDialog(activity)) {
                        @Override
                        public void operationFinished(final Operation operation, final Sharing result) {
                            super.operationFinished(operation, result);
                            Toast.makeText(SharingDetailsFragment.this.activity, R.string.SHARING_MAIL_RESENDED, Toast.LENGTH_SHORT).show();
                        }
                    });
            res = true;
        } else if (item.getItemId() == R.id.menu_disable) {
            // Only shows the confirmation dialog; the request is sent from its positive button.
            disabledSharing();
            res = true;
        } else {
            // Any other item is passed to the superclass.
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Intentionally empty: the menu's enabled state is refreshed only when the menu is rebuilt.
     */
    @Override
    public void onConnectivityChanged(final boolean internetReachable) {

    }

    /**
     * Display a sharing.
     * 
     * @param sharing the sharing to display, or null to show the empty message
     */
    public void showDetails(final Sharing sharing) {
        // Stored before the null check, so the menu and saved state also see a null selection.
        this.sharing = sharing;
        if (sharing == null) {
            this.layoutSharingDetails.setVisibility(View.GONE);
            this.emptyMessage.setVisibility(View.VISIBLE);
        } else {
            this.layoutSharingDetails.setVisibility(View.VISIBLE);
            this.emptyMessage.setVisibility(View.GONE);
            // A sharing with no name is labelled as the SHARING_FROM text followed by its
            // formatted creation date.
            if (TextUtils.isEmpty(sharing.getName())) {
                this.txtViewName.setText(getString(R.string.SHARING_FROM) + dateFormat.format(sharing.getCreationDate()));
            } else {
                this.txtViewName.setText(sharing.getName());
            }
            // Uses the multiple-files icon for more than one item and the item's own icon for
            // exactly one; with no items, the drawable is left as it was.
            if (sharing.getItems().size() > 1) {
                this.txtViewName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_file_multiple_small, 0, 0, 0);
            } else if (!sharing.getItems().isEmpty()) {
                this.txtViewName.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getSmallIconForItem(sharing.getItems().get(0)), 0, 0, 0);
            }
            // A type other than these two leaves the previous text in place.
            if (Sharing.SharingType.SHARE_BY_MAIL.equals(sharing.getType())) {
                this.txtViewType.setText(R.string.SHARE_BY_MAIL);
            } else if (Sharing.SharingType.SHARE_BY_LINK.equals(sharing.getType())) {
                this.txtViewType.setText(R.string.SHARE_BY_LINK);
            }
            this.txtViewType.setSelected(true);
            this.txtViewStatus.setText((sharing.isEnabled()) ? getString(R.string.ENABLED) : getString(R.string.DISABLED));
            this.txtViewStartDate.setText(dateFormat.format(sharing.getStartDate()));
            // A null end date shows UNLIMITED instead of a date.
            if (sharing.getEndDate() == null) {
                this.txtViewEndDate.setText(getString(R.string.UNLIMITED));
            } else {
                this.txtViewEndDate.setText(dateFormat.format(sharing.getEndDate()));
            }
            LayoutInflater inflater = this.activity.getLayoutInflater();

            // Both lists are emptied before refilling, and the extra list starts hidden, so each
            // call starts collapsed.
            this.firstItemsList.removeAllViews();
            this.moreItemsList.removeAllViews();
            this.moreItemsList.setVisibility(View.GONE);
            List<Item> items = sharing.getItems();
            // For example, 5 items give "5 " followed by the SHARED_FILES text.
            this.txtViewItemSharedSection.setText(items.size() + " " + getString(R.string.SHARED_FILES));
            int i = 0;
            // `i` is declared outside the loop so the next step can tell whether the first list
            // was filled completely.
            for (; i < items.size() && i < DEFAULT_NB_ITEMS_SHARED; i++) {
                Item item = items.get(i);
                addItemToList(item, this.firstItemsList, inflater);
            }
            // With 5 items, i is 3 and 5 > 3, so 2 rows go to moreItemsList and the toggle shows
            // DISPLAY_ALL. With exactly 3 items, the toggle is made INVISIBLE, so it still takes
            // up its space.
            if (i == DEFAULT_NB_ITEMS_SHARED && items.size() > i) {
                for (; i < items.size(); i++) {
                    Item item = items.get(i);
                    addItemToList(item, this.moreItemsList, inflater);
                }
                this.txtViewDisplayAll.setText(R.string.DISPLAY_ALL);
                this.txtViewDisplayAll.setVisibility(View.VISIBLE);
            } else {
                this.txtViewDisplayAll.setVisibility(View.INVISIBLE);
            }
            this.contactsList.removeAllViews();
            // Keyed by contact id; a contact with no entry gets the text "null" from
            // StringBuilder.append.
            final Map<Integer, Integer> dlMap = sharing.getDownloadsByContactMap();

            // One builder is reused for every contact and reset with setLength(0) after each use.
            final StringBuilder builder = new StringBuilder();
            for (final Contact contact : sharing.getContacts()) {
                final View view = inflater.inflate(R.layout.simple_list_item, null);
                ((TextView) view.findViewById(R.id.txtViewName)).setText(contact.getDisplayName());
                ((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(R.drawable.icon_contact_black);

                builder.append(dlMap.get(contact.getId())).append(" ").append(getText(R.string.NB_DOWNLOADS));
                ((TextView) view.findViewById(R.id.txtViewDetails)).setText(builder.toString());
                builder.setLength(0);
                this.contactsList.addView(view);
                // Add horizontal line after the element
                View divider = new View(this.activity);
                // A full-width divider one pixel high, drawn in divider_color.
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
                divider.setBackgroundColor(getResources().getColor(R.color.divider_color));
                divider.setPadding(0, 10, 0, 10);
                this.contactsList.addView(divider);
            }

            // Scroll to top
            this.scrollSharingDetails.scrollTo(0, 0);

            // Update options menu
            this.activity.invalidateOptionsMenu();
        }
    }

    /**
     * Appends one row with the item's name and icon, with the details line hidden, followed by a
     * divider, so each item adds two children to listLayout.
     */
    private void addItemToList(Item item, ViewGroup listLayout, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.simple_list_item, null);
        view.findViewById(R.id.txtViewDetails).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.txtViewName)).setText(item.getName());
        ((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(UiUtils.getSmallIconForItem(item));
        listLayout.addView(view);
        // Add horizontal line after the element
        View divider = new View(activity);
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
        divider.setBackgroundColor(getResources().getColor(R.color.divider_color));
        divider.setPadding(0, 10, 0, 10);
        listLayout.addView(divider);
    }

    /**
     * Disable sharing. Ask confirmation.
     */
    public void disabledSharing() {
        // The cancel button has no listener, so cancelling only closes the dialog and leaves the
        // sharing unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.DISABLED_SHARING_CONFIRMATION);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The sharing is marked disabled before the request and switched back in
                // operationFailed. The details are shown again on success, and the menu is rebuilt
                // in both cases, while this fragment still has its activity.
                SharingDetailsFragment.this.sharing.setEnabled(false);
                // The whole sharing object is sent with its enabled flag already false.
                OperationServiceV2.getInstance().updateSharing(SharingDetailsFragment.this.sharing,
                        new BaseOperationResultListener<Sharing>(activity, UiUtils.showLoadingDialog(activity)) {
                            @Override
                            public void operationFinished(final Operation operation, final Sharing result) {
                                super.operationFinished(operation, result);
                                // After a turn or leaving the screen, this fragment has no activity left.
                                if (getActivity() == null) {
                                    return;
                                }
                                // Redisplays the local object, not the result returned by the
                                // server.
                                showDetails(SharingDetailsFragment.this.sharing);
                                ((GlobalActivity) SharingDetailsFragment.this.activity).notifySharingDataChanged();
                                // Rebuilds the menu, which is now empty because the sharing is
                                // disabled.
                                getSherlockActivity().invalidateOptionsMenu();
                            }

                            @Override
                            public void operationFailed(final Operation operation, final OperationException operationException) {
                                super.operationFailed(operation, operationException);
                                // Puts the flag back so the local object matches the server again
                                // after the failed request.
                                SharingDetailsFragment.this.sharing.setEnabled(true);
                                if (getActivity() != null) {
                                    getSherlockActivity().invalidateOptionsMenu();
                                }
                            }
                        });
            }
        });
        builder.show();
    }
}
