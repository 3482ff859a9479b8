/*
 * Builds a share-by-mail request for the items passed in the launching intent, with recipients
 * entered as contact tokens and optional name, message, expiry, password, download limit, download
 * notification and auto-delete. Each optional control counts only when its view is visible.
 * Recipients also come from the device or online address book through onActivityResult, which adds
 * them to the shared ContactTokenAdapter; onSaveInstanceState keeps the tokens across recreation.
 * createShare checks the form, gathers the options into a map and starts the request, holding it
 * in runningOperation so a new attempt or onDestroy can cancel it.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams.ShareByMailOption;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ContactTokenAdapter;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.TokenEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Activity dialog for share creation and configuration
 */
public class CreateShareByMailActivity extends JamActivity {

    /**
     * Intent extra key holding a serializable ArrayList of Item; onCreate casts and converts it
     * with no fallback, so callers must always supply it.
     */
    public static final String EXTRA_ITEMS_TO_SHARE = "itemsToShare";
    /**
     * Serves as both a context menu item id and a request code for startActivityForResult, so the
     * same constant identifies the online source in onContextItemSelected and onActivityResult.
     */
    private static final int ADDRESSBOOK_SOURCE_ONLINE = 111;
    /**
     * Like the online constant, used both as a menu item id and as the request code for the device
     * address book picker.
     */
    private static final int ADDRESSBOOK_SOURCE_LOCAL = 222;

    private TokenEditText tokenEditText;
    private EditText fieldName;
    private EditText fieldMessage;
    private Spinner spinnerDuration;
    private CheckBox cbUsePassword;
    private CheckBox cbNotifDl;
    private CheckBox cbAutoDelete;
    private CheckBox cbLimitNbDl;
    private ImageButton btnAdressBook;
    /**
     * Request currently in flight, or null; set when createShare starts one and cleared by its
     * success and failure callbacks, by a new createShare call or by onDestroy.
     */
    private Operation runningOperation;

    private Item[] itemsToShare;
    /**
     * Holds the recipient tokens; tokenEditText shows them, the address book results add to them,
     * createShare reads them and onSaveInstanceState saves them.
     */
    private ContactTokenAdapter adapter;

    // In minute
    private static final int DAY_IN_MINUTES = 24 * 60;
    private static final int WEEK_IN_MINUTES = DAY_IN_MINUTES * 7;
    /**
     * Boundary between the week and month labels in fillSpinnerDuration, and the divisor for month
     * counts.
     */
    private static final int MONTH_IN_MINUTES = 43829;
    /**
     * Boundary between the month and year labels in fillSpinnerDuration, and the divisor for year
     * counts.
     */
    private static final int YEAR_IN_MINUTES = 525948;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());
        setContentView(R.layout.create_share_by_mail);

        @SuppressWarnings("unchecked")
        ArrayList<Item> itemsList = (ArrayList<Item>) getIntent().getSerializableExtra(EXTRA_ITEMS_TO_SHARE);
        // Converts the list to the array form that ShareByMailParams.items takes.
        itemsToShare = itemsList.toArray(new Item[itemsList.size()]);

        cbAutoDelete = (CheckBox) findViewById(R.id.cBoxAutoDelete);
        cbNotifDl = (CheckBox) findViewById(R.id.cBoxNotifDl);
        cbUsePassword = (CheckBox) findViewById(R.id.cBoxUsePassword);
        cbLimitNbDl = (CheckBox) findViewById(R.id.cBoxLimitNbDl);
        btnAdressBook = (ImageButton) findViewById(R.id.btnAdressBook);
        fieldName = (EditText) findViewById(R.id.editTxtDescription);
        fieldMessage = (EditText) findViewById(R.id.editTxtMessage);
        spinnerDuration = (Spinner) findViewById(R.id.spinDuration);

        // Restores tokens saved under "tokens" by onSaveInstanceState; a missing list falls
        // through to the empty adapter below.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            ArrayList<ContactWrapper> list = (ArrayList<ContactWrapper>) savedInstanceState.getSerializable("tokens");
            if (list != null) {
                adapter = new ContactTokenAdapter(this, list);
            }
        }
        // Reached on first launch or when nothing was saved, so the adapter is never null after
        // this point.
        if (adapter == null) {
            adapter = new ContactTokenAdapter(this);
        }
        // The adapter must exist before it is attached here, which is why restoring it comes
        // first.
        tokenEditText = (TokenEditText) findViewById(R.id.tokenEditText);
        tokenEditText.setAdapter(adapter);

        fillSpinnerDuration();

        // Fill the items views
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) findViewById(R.id.rootLayout);
        // One simple_list_item row per item, showing its name and small icon, appended to
        // rootLayout in intent order.
        for (Item item : itemsToShare) {
            View view = inflater.inflate(R.layout.simple_list_item, null);
            ((TextView) view.findViewById(R.id.txtViewName)).setText(item.getName());
            ((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(UiUtils.getSmallIconForItem(item));
            root.addView(view);
        }

        // Auto-generate a name with the current date
        if (isFieldEnabled(fieldName)) {
            // Pre-fills the sharing name with a localized prefix and today's date in the device
            // date format; skipped when the field is hidden, which also excludes the name from the
            // request.
            fieldName.setText(getString(R.string.SHARING_FROM)
                    + DateFormat.getDateFormat(this).format(new Date()));
        }

        // Password handling
        if (isFieldEnabled(cbUsePassword)) {
            // The password row is visible only while the box is checked; the listener is installed
            // only when the box itself is visible.
            cbUsePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View row = findViewById(R.id.rowPassword);
                    if (isChecked) {
                        row.setVisibility(View.VISIBLE);
                    } else {
                        row.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Download limit handling
        if (isFieldEnabled(cbLimitNbDl)) {
            // Same pattern for the download limit row, which createShare reads only when this box
            // is visible and checked.
            cbLimitNbDl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View row = findViewById(R.id.rowNbDl);
                    if (isChecked) {
                        row.setVisibility(View.VISIBLE);
                    } else {
                        row.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Contact adding handling
        registerForContextMenu(btnAdressBook);

        btnAdressBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users flagged as contacts go straight to the device contact picker; everyone
                // else gets the context menu registered above to choose between the online and
                // device address books.
                if (OperationServiceV2.getInstance().getActualUser().isContact()) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI),
                            ADDRESSBOOK_SOURCE_LOCAL);
                } else {
                    btnAdressBook.showContextMenu();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.create_share_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_valid_share);
        item.setEnabled(isInternetReachable());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the address book button gets menu entries; the item ids are the request-code
        // constants, so onContextItemSelected can pass them straight to startActivityForResult.
        if (v == btnAdressBook) {
            menu.setHeaderTitle(R.string.SELECT_CONTACTS_SOURCE);
            menu.add(0, ADDRESSBOOK_SOURCE_ONLINE, 0, getString(R.string.ADDRESSBOOK) + " " + getString(R.string.app_name));
            menu.add(0, ADDRESSBOOK_SOURCE_LOCAL, 0, R.string.DEVICE_ADDRESSBOOK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scroll to top of layout
        ScrollView scroll = (ScrollView) findViewById(R.id.scrollLayout);
        // Resets the form scroll to the top each time the activity resumes, including when
        // returning from a picker.
        scroll.scrollTo(0, 0);
    };

    @Override
    protected void onDestroy() {
        // Cancels a request still in flight so its callbacks are not left pending for a destroyed
        // activity.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        if (item.getItemId() == R.id.menu_cancel) {
            finish();
        } else if (item.getItemId() == R.id.menu_valid_share) {
            // Cancel closes the form without sending; confirm runs validation and may stay open if
            // a check fails.
            createShare();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case ADDRESSBOOK_SOURCE_ONLINE:
                // Opens the app's own contact picker, whose result arrives with the ONLINE request
                // code and a Contact under the "contact" extra.
                startActivityForResult(new Intent(CreateShareByMailActivity.this,
                        ContactPickerActivity.class), ADDRESSBOOK_SOURCE_ONLINE);
                break;
            case ADDRESSBOOK_SOURCE_LOCAL:
                // The device picker is launched with FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, so it is
                // cleared from the task if the task is reset.
                startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI).setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET),
                        ADDRESSBOOK_SOURCE_LOCAL);
                break;
            default:
                res = super.onContextItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two request codes are handled; any other result is left to the superclass call above.
        if (requestCode == ADDRESSBOOK_SOURCE_LOCAL) {
            // Coming back from the device addressbook: report it to the passcode manager
            if (isPasscodeProtectionEnabled()) {
                // Runs whatever the result code, so returning from the external picker is reported
                // to the passcode manager even when the user cancelled.
                PasscodeManager.reportInactive(this);
            }

            if (resultCode == RESULT_OK && data != null) {
                ContentResolver contentResolver = getContentResolver();
                // Stays -1 if the picked URI yields no row, and that value is then used as the
                // contact id in the email query.
                long contactId = -1;
                String contactName = null;
                String contactEmail = null;
                Cursor cur = contentResolver
                        .query(data.getData(), new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
                try {
                    // Only the first row is read, taking the id and display name in the order
                    // given by the projection.
                    if (cur.moveToFirst()) {
                        contactId = cur.getLong(0);
                        contactName = cur.getString(1);
                    }
                } finally {
                    cur.close();
                }

                // Query all the emails for this contact Id. If none present, display an error message.
                Cursor emailCur = contentResolver.query(Email.CONTENT_URI, null,
                        Email.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);
                // The break makes this run at most once, so only the first email found for the
                // contact is used, from the DATA column.
                while (emailCur.moveToFirst()) {
                    contactEmail = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
                    break;
                }
                emailCur.close();

                // A contact with no email cannot receive the mail, so an alert is shown and no
                // token is added.
                if (TextUtils.isEmpty(contactEmail)) {
                    UiUtils.showAlertDialog(this, getString(R.string.SELECTED_CONTACT_HAS_NO_EMAIL));
                } else {
                    // Falls back to the email as the display name, so a contact with an empty name
                    // shows as its address.
                    if (TextUtils.isEmpty(contactName)) {
                        contactName = contactEmail;
                    }
                    ContactWrapper contactWrap = new ContactWrapper(contactEmail, ContactWrapper.Type.EMAIL);
                    contactWrap.setDisplayName(contactName);
                    contactWrap.setEmail(contactEmail);

                    adapter.add(contactWrap);
                }
            }
        } else if (requestCode == ADDRESSBOOK_SOURCE_ONLINE) {
            // The online picker returns the chosen Contact, which is wrapped and added as a token.
            if (resultCode == RESULT_OK && data != null) {
                Contact contact = (Contact) data.getSerializableExtra("contact");
                adapter.add(new ContactWrapper(contact));
            }
        }
    }

    private void fillSpinnerDuration() {
        int[] durationInMin = getResources().getIntArray(R.array.share_durations_values);
        String[] durationLabels = new String[durationInMin.length];
        for (int i = 0; i < durationInMin.length; i++) {
            String desc;
            int duration = durationInMin[i];
            // Zero or negative minutes means no expiry and is labelled as unlimited; createShare
            // likewise sets no end date for it.
            if (duration <= 0) {
                desc = getString(R.string.UNLIMITED);
            } else {
                String durName;
                int durNb;
                // Picks the largest unit whose threshold the value reaches, then divides with
                // integer truncation: 4320 gives 3 days, 10080 is not below a week so it gives 1
                // week, and values under 1440 give 0 with the plural day label.
                if (duration < WEEK_IN_MINUTES) {
                    durNb = duration / DAY_IN_MINUTES;
                    if (durNb == 1) {
                        durName = getString(R.string.DAY);
                    } else {
                        durName = getString(R.string.DAYS);
                    }
                } else if (duration < MONTH_IN_MINUTES) {
                    // For example 20160 minutes gives 20160 / 10080 = 2 weeks; 30240 gives 3
                    // weeks.
                    durNb = duration / WEEK_IN_MINUTES;
                    if (durNb == 1) {
                        durName = getString(R.string.WEEK);
                    } else {
                        durName = getString(R.string.WEEKS);
                    }
                } else if (duration < YEAR_IN_MINUTES) {
                    // For example 87658 gives 87658 / 43829 = 2 months; any remainder below a full
                    // month is dropped.
                    durNb = duration / MONTH_IN_MINUTES;
                    if (durNb == 1) {
                        durName = getString(R.string.MONTH);
                    } else {
                        durName = getString(R.string.MONTHS);
                    }
                } else {
                    durNb = duration / YEAR_IN_MINUTES;
                    if (durNb == 1) {
                        durName = getString(R.string.YEAR);
                    } else {
                        durName = getString(R.string.YEARS);
                    }
                }
                // The label is the count and unit name separated by a space, with the singular
                // name only when the count is 1.
                desc = durNb + " " + durName;
            }
            durationLabels[i] = desc;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, durationLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDuration.setAdapter(adapter);
    }

    private boolean isFieldEnabled(View view) {
        // A view counts as enabled only if the layout has it and it is visible; hidden views are
        // skipped both when installing listeners and when building the request.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    // Called when user click on Create button
    private void createShare() {
        // Cancel any operation still running
        if (runningOperation != null) {
            // Cancels any earlier request so that only one share creation is tracked at a time.
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }

        // Clearing focus first lets the token field finish any entry in progress before its tokens
        // are read.
        tokenEditText.clearFocus();

        final ShareByMailParams mailParams = new ShareByMailParams();
        List<ContactWrapper> contacts = adapter.getTokens();

        // At least one recipient is required; with none, only an alert is shown.
        if (contacts.isEmpty()) {
            UiUtils.showAlertDialog(this, getString(R.string.NO_CONTACT_SPECIFIED));
        } else {
            mailParams.items = itemsToShare;
            mailParams.contacts = contacts.toArray(new ContactWrapper[contacts.size()]);
            mailParams.mailBody = fieldMessage.getText().toString();
            // The mail title is always the localized default; the user cannot edit it on this
            // form.
            mailParams.mailTitle = getString(R.string.DEFAULT_SHARING_TITLE);

            HashMap<ShareByMailOption, Object> optionsMap = new HashMap<ShareByMailParams.ShareByMailOption, Object>();

            // A visible name field must not be empty; this check runs before the password and
            // limit checks, so the first failing field gets the alert and focus.
            if (isFieldEnabled(fieldName)) {
                String name = fieldName.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    UiUtils.showAlertDialog(this, getString(R.string.EMPTY_DESCRIPTION));
                    fieldName.requestFocus();
                    return;
                }
                optionsMap.put(ShareByMailOption.SHARING_NAME, name);
            }

            int durationPosition = spinnerDuration.getSelectedItemPosition();
            int[] durationInMin = getResources().getIntArray(R.array.share_durations_values);
            int duration = durationInMin[durationPosition];
            // Same rule as the spinner labels: a positive value sets END_DATE_OPTION to now plus
            // that many minutes, so 10080 expires one week from now, and zero or below adds no end
            // date.
            if (duration > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, durationInMin[durationPosition]);
                Date endDate = calendar.getTime();
                optionsMap.put(ShareByMailOption.END_DATE_OPTION, endDate);
            }

            // Boolean options are added only when true, so an unchecked or hidden box leaves the
            // key out of the map entirely.
            if (isFieldEnabled(cbAutoDelete) && cbAutoDelete.isChecked()) {
                optionsMap.put(ShareByMailOption.AUTO_DELETE_OPTION, Boolean.TRUE);
            }

            if (isFieldEnabled(cbNotifDl) && cbNotifDl.isChecked()) {
                optionsMap.put(ShareByMailOption.DOWNLOAD_ACK_OPTION, Boolean.TRUE);
            }

            if (isFieldEnabled(cbUsePassword) && cbUsePassword.isChecked()) {
                String password = ((EditText) findViewById(R.id.editTxtPassword)).getText().toString();
                // An empty password stops creation with an alert and moves focus to the field, so
                // no request is sent.
                if (TextUtils.isEmpty(password)) {
                    UiUtils.showAlertDialog(this, getString(R.string.INVALID_PASSWORD));
                    findViewById(R.id.editTxtPassword).requestFocus();
                    return;
                }
                optionsMap.put(ShareByMailOption.PASSWORD_OPTION, password);
            }

            if (isFieldEnabled(cbLimitNbDl) && cbLimitNbDl.isChecked()) {
                String nbLimit = ((EditText) findViewById(R.id.editTxtNbDl)).getText().toString();
                int limit;
                try {
                    // Any text Integer.parseInt rejects, including an empty field, stops creation
                    // with an alert; the parsed value is not range-checked here, so zero or
                    // negative numbers are sent as entered.
                    limit = Integer.parseInt(nbLimit);
                } catch (NumberFormatException e) {
                    UiUtils.showAlertDialog(this, getString(R.string.INVALID_DOWNLOADS_LIMIT));
                    findViewById(R.id.editTxtNbDl).requestFocus();
                    return;
                }
                optionsMap.put(ShareByMailOption.MAX_DOWNLOADS_OPTION, limit);
            }

            mailParams.options = optionsMap;

            // Keeps the returned operation so a later createShare or onDestroy can cancel it; the
            // listener gets this activity and the loading dialog shown at the call.
            runningOperation = OperationServiceV2.getInstance().createShareByMail(mailParams,
                    new BaseOperationResultListener<ShareByMailParams>(this, UiUtils.showLoadingDialog(this)) {

                        @Override
                        public void operationFinished(Operation operation, ShareByMailParams result) {
                            super.operationFinished(operation, result);
                            // Clears the handle before finishing so onDestroy does not try to
                            // cancel a completed request.
                            runningOperation = null;
                            // successful creation : show a Toast and go back to previous activity
                            Toast.makeText(CreateShareByMailActivity.this, R.string.SHARE_BY_MAIL_CREATED, Toast.LENGTH_SHORT)
                                    .show();
                            // On success a short toast confirms creation and the activity closes,
                            // returning to the caller.
                            CreateShareByMailActivity.this.finish();
                        }

                        @Override
                        public void operationFailed(Operation operation, OperationException operationException) {
                            super.operationFailed(operation, operationException);
                            // On failure the handle is cleared but the activity stays open, so the
                            // user can change the form and confirm again.
                            runningOperation = null;
                        }
                    });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the tokens into an ArrayList, the serializable form that onCreate casts back when
        // restoring under the same "tokens" key.
        ArrayList<ContactWrapper> list = new ArrayList<ContactWrapper>(adapter.getTokens());
        outState.putSerializable("tokens", list);
    }
}
