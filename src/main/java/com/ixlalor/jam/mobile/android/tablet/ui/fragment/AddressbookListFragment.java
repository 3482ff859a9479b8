/*
 * Shows one kind of address book entry (contacts or groups, chosen in a spinner) as a list
 * narrowed by a search text, and either reports the chosen entry to the host activity as details
 * or, when a picker listener is set, hands a tapped contact to that listener. Choosing a type
 * first fills the list from the local contact DAO, then starts a server request whose result
 * replaces the list. Only one request is kept in runningOperation; it is cancelled when a new one
 * starts or the view is destroyed. Every list change goes through onListHasChanged, which keeps
 * the previous selection if it is still listed, else picks the first row, or closes the details
 * panel when the list is empty. The selected contact and spinner position are saved; a fragment
 * that never got a view passes its restored state on unchanged.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration.AddressbookEntryType;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.SearchView;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.SearchView.SearchViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker mode and the login-only rule are both chosen by the caller through setters, and picker
 * mode must be set before the fragment is attached.
 */
public class AddressbookListFragment extends SherlockListFragment {

    // ************************************************************************************************************
    // ************************************************* INNER CLASS **********************************************
    // ************************************************************************************************************

    private class ContactsListAdapter extends BaseAdapter {

        /**
         * Holds a row's child views and is stored as the row's tag, so a recycled row reuses them
         * instead of looking them up again.
         */
        private class ViewHolder {
            // the layout views
            private TextView txtViewName;
            private ImageView imgIcon;
        }

        /**
         * The rows actually shown: the entries of originalContacts that match textFilter, in the
         * same order, rebuilt only by setTextFilter.
         */
        private final List<Contact> contacts = new ArrayList<Contact>();
        // store unfiltered collection
        private final List<Contact> originalContacts = new ArrayList<Contact>();

        private final LayoutInflater inflater;

        // the string to filter the collection
        private String textFilter;

        public ContactsListAdapter(final Activity activity) {
            this.inflater = activity.getLayoutInflater();
        }

        /**
         * Replaces both lists rather than appending. With contactsWithLoginOnly set, an entry of
         * type "CONTACT" is kept only if it has a non-empty login, and any other type is kept.
         * Example: [CONTACT with login, CONTACT with empty login, GROUP] keeps the first and the
         * third.
         */
        public void addAll(final List<Contact> list) {
            this.contacts.clear();
            this.originalContacts.clear();

            if (contactsWithLoginOnly) {
                for (final Contact contact : list) {
                    // The constant is on the left, so a null type does not throw; it counts as not
                    // "CONTACT" and the entry is kept.
                    if ("CONTACT".equals(contact.getType())) {
                        if (!TextUtils.isEmpty(contact.getLogin())) {
                            originalContacts.add(contact);
                        }
                    } else {
                        originalContacts.add(contact);
                    }
                }
            } else {
                originalContacts.addAll(list);
            }

            // The shown list is rebuilt with the stored textFilter, as the search field shows it.
            setTextFilter(textFilter);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Contact getItem(final int position) {
            // On an empty list this gives null for any position; otherwise the position must be
            // inside the list.
            return contacts.size() == 0 ? null : contacts.get(position);
        }

        /**
         * Positions past the end give 0; otherwise the contact's id, or -1 when the stored entry
         * is null.
         */
        @Override
        public long getItemId(final int position) {
            if (position >= getCount()) {
                return 0;
            }
            final Contact item = getItem(position);
            return item == null ? -1 : item.getId();
        }

        /**
         * Relies on Contact.equals; gives -1 when the contact is not among the shown rows, which
         * onListHasChanged treats as "select the first row".
         */
        public int getItemPosition(final Contact contact) {
            return contacts.indexOf(contact);
        }

        /**
         * Null or empty shows every stored entry; otherwise the match is a case-insensitive
         * substring test on the display name. Example: "an" keeps "Joanna" and "ANDREW" but drops
         * "Bob". The pattern is stored so the next addAll applies it again.
         */
        public void setTextFilter(final String pattern) {
            textFilter = pattern;
            contacts.clear();
            if (TextUtils.isEmpty(pattern)) {
                contacts.addAll(originalContacts);
            } else {
                final String str = pattern.toLowerCase();
                for (final Contact contact : originalContacts) {
                    if (contact.getDisplayName().toLowerCase().contains(str)) {
                        contacts.add(contact);
                    }
                }

            }
            notifyDataSetChanged();
        }

        public String getTextFilter() {
            return textFilter;
        }

        /**
         * The name gets the email in parentheses only in picker mode and only when the email is
         * not empty, e.g. "Name (email)". The group icon is used for GROUP entries and the contact
         * icon for every other type.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.addressbook_list_item, parent, false);
                holder = new ViewHolder();
                holder.txtViewName = (TextView) view.findViewById(R.id.txtViewName);
                holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            final Contact contact = getItem(position);
            // set name
            if (pickerListener != null && !TextUtils.isEmpty(contact.getEmail())) {
                holder.txtViewName.setText(contact.getDisplayName() + " (" + contact.getEmail() + ")");
            } else {
                holder.txtViewName.setText(contact.getDisplayName());
            }
            // set icon
            if (contact.getAddressbookEntryType() == AddressbookEntryType.GROUP) {
                holder.imgIcon.setImageResource(R.drawable.icon_group_black);
            } else {
                holder.imgIcon.setImageResource(R.drawable.icon_contact_black);
            }
            return view;
        }
    }

    /**
     * One spinner entry; toString gives the name, which the ArrayAdapter writes into the row's
     * text view.
     */
    private class ContactTypeChoice {
        private final String name;
        private final AddressbookEntryType type;
        private final Drawable icon;

        public ContactTypeChoice(final String name, final Drawable icon, final AddressbookEntryType type) {
            super();
            this.name = name;
            this.type = type;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // ************************************************************************************************************
    // ************************************************** PUBLIC INTERFACE ****************************************
    // ************************************************************************************************************

    /**
     * listener to detect selection of a user contact.
     */
    public interface ContactPickerListener {
        void onContactSelected(Contact contact);
    }

    /**
     * call this interface if the user will select an element of this list fragment
     */
    public interface ContactListCallBack {
        /**
         * Called with null to close the details panel when the list becomes empty;
         * collapseActionBar is true only when the user tapped a row.
         */
        void showContactDetails(Contact contact, boolean collapseActionBar);
    }

    // ************************************************************************************************************
    // ************************************************* FIELDS ***************************************************
    // ************************************************************************************************************

    private TextView emptyTxtView;
    /**
     * Last text applied to the filter; compared with each search-view event so unchanged text does
     * not trigger a refilter and a reselection.
     */
    private String currentSearchStr = "";

    private ArrayAdapter<ContactTypeChoice> spinTypeAdapter;
    private Spinner spinContactType;
    private ContactsListAdapter adapter;

    /**
     * Set in onAttach by casting the host, so the host must be a JamActivity.
     */
    private JamActivity activity;
    private ContactListCallBack callback;

    /**
     * Contact to highlight after the next list change; saved in and restored from the instance
     * state.
     */
    private Contact selectedContact;

    /** The state this fragment was restored with, saved again while it has no view. */
    private Bundle restoredState;

    private Operation runningOperation; // the actual running operation (if any)

    // the actual displayed type to avoid unecessary reloads
    private AddressbookEntryType actualType;

    /**
     * Read by adapter.addAll, so a change applies only at the next load, not to the rows already
     * shown.
     */
    private boolean contactsWithLoginOnly = false;

    // the listener: if not null it means that this fragment is used to pick a user
    private ContactPickerListener pickerListener;

    // ************************************************************************************************************
    // ************************************************* LIFE CYCLE ***********************************************
    // ************************************************************************************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onSaveInstanceState can pass it on if this fragment is saved again before it
        // creates a view.
        restoredState = savedInstanceState;
        setHasOptionsMenu(true);

        // The adapter exists before the view, so setters and loads can reach it from the first
        // callback on.
        adapter = new ContactsListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (JamActivity) activity;
        // The callback is taken only when no picker listener is set at attach time; in picker mode
        // it stays null, so selectContact never highlights or shows details.
        if (pickerListener == null && activity instanceof ContactListCallBack) {
            callback = (ContactListCallBack) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.addressbook_list, container, false);
        emptyTxtView = (TextView) rootView.findViewById(android.R.id.empty);

        spinContactType = (Spinner) rootView.findViewById(R.id.spinContactType);
        // Order matters: index 0 is contacts (PRIVATE_CONTACT) and index 1 is groups, and the
        // saved "type" value is this index.
        final ContactTypeChoice[] choices = {
                new ContactTypeChoice(getActivity().getString(R.string.CONTACTS), getResources().getDrawable(
                        R.drawable.icon_contact_black), AddressbookEntryType.PRIVATE_CONTACT),
                new ContactTypeChoice(getActivity().getString(R.string.CONTACTS_GROUPS), getResources().getDrawable(
                        R.drawable.icon_group_black), AddressbookEntryType.GROUP) };
        // Both overrides let the stock adapter fill the text from toString, then set the choice's
        // icon in the same row layout the list uses.
        spinTypeAdapter = new ArrayAdapter<AddressbookListFragment.ContactTypeChoice>(getActivity(),
                R.layout.addressbook_list_item, R.id.txtViewName, choices) {
            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                ((ImageView) view.findViewById(R.id.imgIcon)).setImageDrawable(getItem(position).icon);
                return view;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                ((ImageView) view.findViewById(R.id.imgIcon)).setImageDrawable(getItem(position).icon);
                return view;
            }
        };
        spinContactType.setAdapter(spinTypeAdapter);
        // Every reported selection goes through contactTypeSelected, which cancels any request and
        // loads the chosen type from cache and server.
        spinContactType.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                contactTypeSelected(spinTypeAdapter.getItem(position).type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (savedInstanceState != null) {
            selectedContact = (Contact) savedInstanceState.getSerializable("selectedContact");
            final int selectedType = savedInstanceState.getInt("type");
            // actualType is set before the spinner reports its selection, so contactTypeSelected
            // sees an unchanged type and keeps the restored selectedContact. Example: saved type 1
            // gives GROUP, and the later report of position 1 does not clear the selection.
            actualType = spinTypeAdapter.getItem(selectedType).type;
            spinContactType.setSelection(selectedType, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activated-state selector together with single choice mode keeps the checked row
        // highlighted.
        getListView().setSelector(getResources().getDrawable(R.drawable.list_activated_background));
        // single choice so the selected item stays highlighted
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A null spinner adapter means the view has not been created yet, so no menu is added.
        if (spinTypeAdapter != null) {
            inflater.inflate(R.menu.addressbook_list_menu, menu);

            final MenuItem menuItem = menu.findItem(R.id.menu_refresh);

            if (menuItem != null) {
                // disable refresh button if we are offline
                menuItem.setEnabled(activity.isInternetReachable());
            }

            // The action view is taken to be this module's SearchView; the listener below decides
            // when typed text reaches the filter.
            final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            searchView.setSearchViewListener(new SearchViewListener() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // On Honeycomb and later the filter follows each keystroke; on older versions
                    // only clearing the text applies at once, and other text waits for
                    // onSearchRequested. Example: on an older device typing "bo" changes nothing
                    // until search is submitted, but deleting all text restores the full list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            || TextUtils.isEmpty(s)) {
                        if (!s.toString().equals(currentSearchStr)) {
                            currentSearchStr = s.toString();
                            adapter.setTextFilter(s.toString());
                            onListHasChanged();
                        }
                    }
                }

                @Override
                public void onSearchRequested(CharSequence pattern) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        if (!pattern.toString().equals(currentSearchStr)) {
                            currentSearchStr = pattern.toString();
                            adapter.setTextFilter(pattern.toString());
                            onListHasChanged();
                        }
                    }
                }
            });
            // When the menu is rebuilt, e.g. after invalidateOptionsMenu, the active filter text
            // is put back and the search field is shown expanded.
            if (adapter != null && !TextUtils.isEmpty(adapter.getTextFilter())) {
                searchView.setText(adapter.getTextFilter());
                searchView.setIconified(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // stop running ops
        if (runningOperation != null) {
            // Cancelled so its result listener does not update the list once the view is gone.
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in a tab that has not been shown since, it has no view yet.
        if (spinContactType == null) {
            // The bundle received in onCreate is copied through, so the saved selection and type
            // survive another save while the view is absent.
            outState.putAll(restoredState);
            return;
        }
        outState.putSerializable("selectedContact", selectedContact);
        // Restored in onCreateView as an index into the choices array.
        outState.putInt("type", spinContactType.getSelectedItemPosition());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (R.id.menu_refresh == item.getItemId()) {
            // Refresh consumes the item; every other item goes to the default handling.
            refresh();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // ************************************************************************************************************
    // ************************************************** PUBLIC METHODS *****************************************
    // ************************************************************************************************************

    /**
     * Set an optional listener for this fragment. Must be called before onAttach().
     * 
     * @param pickerListener
     *            the listener to call if someone will select a user or null if you want to remove the listener
     */
    public void setPickerListener(final ContactPickerListener pickerListener) {
        // Read in onAttach to decide whether the activity callback is used, and in onListItemClick
        // and getView.
        this.pickerListener = pickerListener;
    }
    
    /**
     * Takes effect at the next load; the rows already shown are not filtered again.
     */
    public void setFilterContactsWithLoginOnly(final boolean filter){
        this.contactsWithLoginOnly = filter;
    }

    /**
     * Call this if you have added/modified an user in the address book and refresh the UI.
     * 
     * @param contact
     *            contact to select or null
     */
    public void contactsListHashChanged(final Contact contact) {
        // Reloads only from the local cache, not the server; onListHasChanged then highlights this
        // contact if it is among the shown rows, or the first row otherwise.
        this.selectedContact = contact;
        loadFromCache(actualType);
    }

    // ************************************************************************************************************
    // ************************************************** INTERNALS ***********************************************
    // ************************************************************************************************************

    private void contactTypeSelected(final AddressbookEntryType entryType) {
        // no need to check if it's the same type, let's always load to be sure we have something
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        // Switching type clears the selection and the filter; reselecting the same type, such as
        // the restored one, keeps both.
        if (entryType != actualType){
            selectedContact = null;
            adapter.setTextFilter(null);
            currentSearchStr = "";
        }
        // Stored before loading so refresh and contactsListHashChanged reload the type now shown.
        this.actualType = entryType;
        if (this.actualType == AddressbookEntryType.GROUP) {
            emptyTxtView.setText(R.string.EMPTY_GROUP_LIST);
        } else {
            emptyTxtView.setText(R.string.EMPTY_CONTACT_LIST);
        }
        // the options menu items will change
        activity.invalidateOptionsMenu();

        // 1) load from db
        loadFromCache(entryType);
        // 2) load from REST API
        loadFromServer(entryType, this.adapter.getCount() == 0);
    }

    /**
     * Reads synchronously for the current user and replaces the adapter's rows, applying the login
     * rule and the current filter.
     */
    private void loadFromCache(final AddressbookEntryType entryType) {
        // load data from local storage
        final User user = OperationServiceV2.getInstance().getActualUser();
        final List<Contact> list = DAOFactory.getContactDAO().getContactsForUser(user, entryType);
        adapter.addAll(list);
        onListHasChanged();
    }

    /**
     * Any earlier request is cancelled first, so at most one result can arrive. runningOperation
     * is cleared in both callbacks so a later cancel does not target a finished request. A failure
     * leaves the cached rows in place.
     */
    private void loadFromServer(final AddressbookEntryType entryType, final boolean showDialog) {
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        ProgressDialog progressDialog = null;
        if (showDialog) {
            // The dialog is only created when asked for and is handed to the result listener with
            // the request.
            progressDialog = UiUtils.showLoadingDialog(activity);
        }

        runningOperation = OperationServiceV2.getInstance().listContacts(entryType,
                new BaseOperationResultListener<List<Contact>>(getActivity(), progressDialog) {
                    @Override
                    public void operationFinished(Operation operation, List<Contact> result) {
                        super.operationFinished(operation, result);
                        // The server rows replace the cached ones through addAll, which applies
                        // the login rule and the active filter again.
                        runningOperation = null;
                        // update ui with the fresh data from the server
                        adapter.addAll(result);
                        onListHasChanged();
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException operationException) {
                        super.operationFailed(operation, operationException);
                        runningOperation = null;
                    }
                });
    }

    /**
     * Runs after every reload or filter change so the highlighted row and the details panel follow
     * the shown rows.
     */
    private void onListHasChanged() {
        if (adapter.getCount() > 0) {
            if (selectedContact != null) {
                // check if still valid
                final int pos = adapter.getItemPosition(selectedContact);
                // Example: if the selected contact is now at index 5, it is highlighted again with
                // scrolling; if the filter removed it, index 0 is selected without scrolling.
                if (pos >= 0) {
                    // select elem without closing the menu
                    selectContact(pos, true, false);
                } else {
                    // need to select a new user
                    selectContact(0, false, false);
                }
            } else {
                // no user selected by now, so we take the first entry
                selectContact(0, false, false);
            }
        } else { // empty
            // tell to close details panel
            if (callback != null) {
                // In picker mode the callback is null, so nothing is closed.
                callback.showContactDetails(null, false);
            }
        }
    }

    /**
     * The annotation covers smoothScrollToPositionFromTop, which is only called behind the SDK
     * check below.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void selectContact(final int position, final boolean needScroll, final boolean collapseBar) {
        // Only the details mode with a callback highlights and notifies; in picker mode this does
        // nothing.
        if (pickerListener == null && callback != null) {
            // select elem + notify
            if (getListView().getCheckedItemPosition() != position) {
                // Scrolling happens only when the row is not already checked. Example: a list 800
                // pixels high brings the row to 400 pixels from the top.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // smooth scroll to middle of screen
                    getListView().smoothScrollToPositionFromTop(position,
                            getListView().getHeight() / 2, 0);
                } else {
                    // smooth scroll to visible
                    getListView().smoothScrollToPosition(position);
                }
            }
            // highlight selection
            getListView().setItemChecked(position, true);
            // The contact is stored as the selection after the callback, so onListHasChanged can
            // find it again after the next reload.
            final Contact contact = adapter.getItem(position);
            callback.showContactDetails(contact, collapseBar);
            selectedContact = contact;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In picker mode a tap only reports the contact and leaves the list's highlight alone;
        // otherwise it selects the row and collapses the action bar, without scrolling.
        if (pickerListener != null) {
            pickerListener.onContactSelected(adapter.getItem(position));
        } else {
            selectContact(position, false, true);
        }
    }

    private void refresh() {
        // Always shows the loading dialog, unlike a type switch, which shows it only when the
        // cache gave no rows.
        loadFromServer(actualType, true);
    }
}
