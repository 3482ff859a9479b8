/*
 * Shows an editable form for one address book contact, prefilled from a Contact passed in the
 * fragment arguments or left empty to create a new one, and sends it to the server. getInstance
 * stores the contact in the arguments, onCreate reads it back, and onCreateView binds the widgets
 * and calls fillFields when a contact exists. The validate menu item runs saveContact, which
 * checks the names and email, builds a Contact from the form and starts createOrUpdateContact. The
 * pending Operation is kept in runningOperation so onDestroyView can cancel it, and the outcome
 * reaches the host activity through AddressBookEditingCallback.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;

public class AddressbookEditDetailsFragment extends SherlockFragment {

    /**
     * The host activity must implement this to be told when editing is cancelled or saved;
     * onAttach only stores it when the activity implements it, otherwise callback stays null.
     */
    public interface AddressBookEditingCallback {
        public void contactEditingCancelled();

        public void contactEditingFinished(Contact contact);
    }

    /**
     * Widget references are bound in onCreateView and only point at live views between that call
     * and onDestroyView.
     */
    private EditText editFirstname;
    private EditText editLastname;
    private EditText editRole;
    private EditText editAddress;
    private EditText editCity;
    private EditText editZipcode;
    private EditText editCompany;
    private EditText editDepartment;
    private EditText editEmail;
    private EditText editPhone;

    /**
     * Permission checkboxes are filled and read only for an existing contact with a non-empty
     * password while the Configuration pack flag is off; in every other case layoutRights is
     * hidden.
     */
    private CheckBox cbxRead;
    private CheckBox cbxWrite;
    private CheckBox cbxModify;
    private CheckBox cbxDelete;
    private CheckBox cbxShare;
    private EditText editCountry;
    private View layoutRights;

    /**
     * The contact being edited, or null when creating one; saveContact writes the form into a
     * separate Contact instead of this field.
     */
    private Contact contact;
    private AddressBookEditingCallback callback;
    /**
     * The save request in flight; it is set when saveContact starts a request and cleared by
     * either listener callback or by onDestroyView after cancelling.
     */
    private Operation runningOperation;

    /**
     * The contact is stored as a Serializable under the key "contact"; passing null produces a
     * creation form, because onCreate then reads back null.
     */
    public static Fragment getInstance(Contact contact) {
        AddressbookEditDetailsFragment frag = new AddressbookEditDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        frag.setArguments(bundle);

        return frag;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities that do not implement the interface are accepted, but their fragment keeps a
        // null callback.
        if (activity instanceof AddressBookEditingCallback) {
            this.callback = (AddressBookEditingCallback) activity;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contact comes from the arguments, which the framework restores when it recreates the
        // fragment, rather than from a field that would be lost.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.contact = (Contact) bundle.get("contact");
        }

        // Without this call onCreateOptionsMenu is never invoked and the cancel and validate items
        // would not appear.
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment manager adds the returned view itself.
        final View rootView = inflater.inflate(R.layout.addressbook_contact_edit_details, container, false);

        editFirstname = (EditText) rootView.findViewById(R.id.editFirstName);
        editLastname = (EditText) rootView.findViewById(R.id.editLastName);
        editEmail = (EditText) rootView.findViewById(R.id.editEmail);
        editPhone = (EditText) rootView.findViewById(R.id.editPhone);
        editCompany = (EditText) rootView.findViewById(R.id.editCompany);
        editDepartment = (EditText) rootView.findViewById(R.id.editDepartment);
        editRole = (EditText) rootView.findViewById(R.id.editRole);
        editAddress = (EditText) rootView.findViewById(R.id.editAddress);
        editCity = (EditText) rootView.findViewById(R.id.editCity);
        editZipcode = (EditText) rootView.findViewById(R.id.editZiptcode);
        cbxRead = (CheckBox) rootView.findViewById(R.id.cbxRead);
        cbxWrite = (CheckBox) rootView.findViewById(R.id.cbxWrite);
        cbxModify = (CheckBox) rootView.findViewById(R.id.cbxModify);
        cbxDelete = (CheckBox) rootView.findViewById(R.id.cbxDelete);
        cbxShare = (CheckBox) rootView.findViewById(R.id.cbxShare);
        editCountry = (EditText) rootView.findViewById(R.id.editCountry);
        layoutRights = rootView.findViewById(R.id.layoutRights);

        // The Next action on the first name moves focus to the last name; any other action returns
        // false so the default editor handling still applies.
        editFirstname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // go to the next field
                    AddressbookEditDetailsFragment.this.editLastname.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // A new contact has no rights section, so it is hidden instead of filled.
        if (contact != null) {
            fillFields();
        } else {
            layoutRights.setVisibility(View.GONE);
        }
        return rootView;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // The pending save is cancelled and forgotten before the view hierarchy is torn down, so a
        // later onDestroyView does not cancel it a second time.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }

        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_form_menu, menu);
        // The validate item is enabled only if the device is online when the menu is built;
        // nothing in this class refreshes it when connectivity changes.
        MenuItem menuItem = menu.findItem(R.id.menu_valid);
        if (menuItem != null) {
            menuItem.setEnabled(AndroidUtils.isOnline(getActivity()));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items report true; any other id is left to the superclass.
        boolean ret = true;
        if (R.id.menu_cancel == item.getItemId()) {
            // Cancelling does not touch the form or the server; the host decides what to show
            // next.
            callback.contactEditingCancelled();
        } else if (R.id.menu_valid == item.getItemId()) {
            saveContact();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void fillFields() {
        editFirstname.setText(contact.getFirstname());
        editLastname.setText(contact.getLastname());
        editEmail.setText(contact.getEmail());
        editPhone.setText(contact.getPhoneNumber());
        editCompany.setText(contact.getCompagny());
        editDepartment.setText(contact.getDepartment());
        editRole.setText(contact.getRole());
        editAddress.setText(contact.getAddress());
        editCity.setText(contact.getCity());
        editZipcode.setText(contact.getZipcode());
        editCountry.setText(contact.getCountry());
        // Rights are hidden when the pack flag is on or the contact has no password; for example a
        // contact whose password is an empty string gets the section hidden and its checkboxes
        // left at their layout defaults.
        if (Configuration.isPackFnac() || TextUtils.isEmpty(contact.getPassword())) {
            layoutRights.setVisibility(View.GONE);
        } else {
            cbxRead.setChecked(contact.hasReadPermission());
            cbxModify.setChecked(contact.hasModifyPermission());
            cbxDelete.setChecked(contact.hasDeletePermission());
            cbxWrite.setChecked(contact.hasWritePermission());
            cbxShare.setChecked(contact.hasSharePermission());
        }
    }

    /**
     * Runs only from the validate item; each failed check shows an alert and returns without
     * starting a request.
     */
    private void saveContact() {
        String fname = editFirstname.getText().toString();
        String lname = editLastname.getText().toString();
        // Both names are required, but TextUtils.isEmpty only tests for zero length, so a single
        // space passes this check.
        if (TextUtils.isEmpty(fname) || TextUtils.isEmpty(lname)) {
            UiUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.EMPTY_NAME_FIELS));
        } else {
            String email = editEmail.getText().toString();
            // The email is mandatory and must also pass JamUtils.isValidEmail before anything is
            // sent.
            if (TextUtils.isEmpty(email) || !JamUtils.isValidEmail(email)) {
                UiUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.INVALID_EMAIL));
            } else {
                final Contact tmpContact;
                // A new entry gets fixed defaults: type CONTACT, opened status, private address
                // book entry, and the current user's id as owner.
                if (contact == null) {
                    tmpContact = new Contact();
                    tmpContact.setType("CONTACT");
                    tmpContact.setStatus(Contact.STATUS_OPENED);
                    tmpContact.setAddressbookEntryType(Configuration.AddressbookEntryType.PRIVATE_CONTACT);
                    tmpContact.setAccountId(OperationServiceV2.getInstance().getActualUser().getUserId());
                } else {
                    // An existing contact is used to construct a new Contact, so the form values
                    // are set on that object and not on the contact field.
                    tmpContact = new Contact(contact);
                }

                // Captured before the request because the listener needs it after saveContact
                // returns, to pick the created or updated message.
                final boolean newContact = (contact == null);
                tmpContact.setFirstname(fname);
                tmpContact.setLastname(lname);
                tmpContact.setEmail(email);
                tmpContact.setPhoneNumber(editPhone.getText().toString());
                tmpContact.setCompany(editCompany.getText().toString());
                tmpContact.setDepartment(editDepartment.getText().toString());
                tmpContact.setRole(editRole.getText().toString());
                tmpContact.setAddress(editAddress.getText().toString());
                tmpContact.setCity(editCity.getText().toString());
                tmpContact.setZipcode(editZipcode.getText().toString());
                tmpContact.setCountry(editCountry.getText().toString());

                // Mirrors the condition in fillFields plus the not-new test, so permissions are
                // written only when the checkboxes were visible and had been filled from the
                // contact.
                if (!newContact && !Configuration.isPackFnac() && !TextUtils.isEmpty(tmpContact.getPassword())) {
                    tmpContact.setReadPermission(cbxRead.isChecked());
                    tmpContact.setWritePermission(cbxWrite.isChecked());
                    tmpContact.setModifyPermission(cbxModify.isChecked());
                    tmpContact.setDeletePermission(cbxDelete.isChecked());
                    tmpContact.setSharePermission(cbxShare.isChecked());
                }

                // The listener is given a loading dialog created here, and the returned Operation
                // is stored so the request can be cancelled if the view is destroyed first.
                runningOperation = OperationServiceV2.getInstance().createOrUpdateContact(tmpContact,
                        new BaseOperationResultListener<Contact>(getActivity(), UiUtils.showLoadingDialog(getActivity())) {

                            @Override
                            public void operationFinished(Operation operation, Contact result) {
                                super.operationFinished(operation, result);
                                // Clearing the field tells onDestroyView there is nothing left to
                                // cancel.
                                runningOperation = null;
                                if (newContact) {
                                    UiUtils.showToast(AddressbookEditDetailsFragment.this.getActivity(),
                                            AddressbookEditDetailsFragment.this.getActivity().getString(R.string.CONTACT_CREATED));
                                } else {
                                    UiUtils.showToast(AddressbookEditDetailsFragment.this.getActivity(),
                                            AddressbookEditDetailsFragment.this.getActivity().getString(R.string.CONTACT_UPDATED));
                                }
                                // The host receives the Contact returned by the server, not
                                // tmpContact.
                                callback.contactEditingFinished(result);
                            }

                            @Override
                            public void operationFailed(Operation operation, OperationException operationException) {
                                super.operationFailed(operation, operationException);
                                // Only the pending reference is cleared; the form keeps what the
                                // user typed so the save can be tried again.
                                runningOperation = null;
                            }
                        });
            }
        }
    }
}
