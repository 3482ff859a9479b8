/*
 * Builds a folder share for contacts the user picks from the online address book, along with
 * permission and notification checkboxes. Contacts appear as tokens in a read-only TokenEditText
 * backed by ContactTokenAdapter. Each token is added through ContactPickerActivity and
 * onActivityResult. The tokens survive recreation by being saved under the "tokens" key. Choosing
 * the validate menu entry sends a ShareByFolderParams request through OperationServiceV2. On
 * success the activity shows a toast and closes. On failure it stays open for another try.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByFolderParams;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ContactTokenAdapter;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.TokenEditText;

import java.util.ArrayList;
import java.util.List;

public class CreateShareByFolderActivity extends JamActivity {

    /**
     * Request code for the contact picker. onActivityResult accepts only results carrying this
     * value.
     */
    private static final int ADDRESSBOOK_SOURCE_ONLINE = 111;

    public static final String EXTRA_FOLDER_TO_SHARE = "folderToShare";

    private ImageButton btnAdressBook;

    private Item folderToShare;

    private CheckBox cbNotifyAccess;

    private CheckBox cbNotifyMe;

    private CheckBox cbRead;

    private CheckBox cbWrite;

    private CheckBox cbModify;

    private CheckBox cbDelete;

    private CheckBox cbShare;

    /**
     * Handle of the pending share request, or null. createShare and onDestroy cancel it, and the
     * callbacks clear it when the request ends.
     */
    private Operation runningOperation;

    /**
     * Holds the picked contacts. It is the only source of recipients that createShare reads.
     */
    private ContactTokenAdapter adapter;

    private TokenEditText tokenEditText;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        UiUtils.resizePopupWindow (getWindow (), getApplicationContext ());

        setTitle ("");

        setContentView (R.layout.create_share_by_folder);

        folderToShare = (Item) getIntent ().getSerializableExtra (EXTRA_FOLDER_TO_SHARE);

        cbNotifyAccess = (CheckBox) findViewById (R.id.cBoxNotifyAccess);
        cbNotifyMe = (CheckBox) findViewById (R.id.cBoxNotifyMe);

        cbRead = (CheckBox) findViewById (R.id.cbxRead);
        cbWrite = (CheckBox) findViewById (R.id.cbxWrite);
        cbModify = (CheckBox) findViewById (R.id.cbxModify);
        cbDelete = (CheckBox) findViewById (R.id.cbxDelete);
        cbShare = (CheckBox) findViewById (R.id.cbxShare);

        // All five permission boxes start checked, so an untouched form grants full rights. The
        // two notification boxes keep their layout defaults.
        cbRead.setChecked (true);
        cbWrite.setChecked (true);
        cbModify.setChecked (true);
        cbDelete.setChecked (true);
        cbShare.setChecked (true);

        btnAdressBook = (ImageButton) findViewById (R.id.btnAdressBook);

        // Restores tokens saved by onSaveInstanceState under the same "tokens" key. When there is
        // no saved state or no saved list, an empty adapter is created instead.
        if (savedInstanceState != null) {
            final ArrayList<ContactWrapper> tokens = (ArrayList<ContactWrapper>) savedInstanceState
                    .getSerializable ("tokens");
            if (tokens != null) {
                adapter = new ContactTokenAdapter (this, tokens);
            }
        }
        if (adapter == null) {
            adapter = new ContactTokenAdapter (this);
        }
        tokenEditText = (TokenEditText) findViewById (R.id.tokenEditText);
        tokenEditText.setAdapter (adapter);

        // the editText can only be selected but the user can't edit it
        tokenEditText.getEditText ().setEnabled (false);
        tokenEditText.getEditText ().setKeyListener (null);

        // add folder information
        final LayoutInflater inflater = getLayoutInflater ();
        final ViewGroup scrollView = (ViewGroup) findViewById (R.id.rootLayout);
        // The folder row is inflated with no parent and then appended to rootLayout. It shows
        // which folder is being shared.
        final View v = inflater.inflate (R.layout.simple_list_item, null);
        ((TextView) v.findViewById (R.id.txtViewName)).setText (folderToShare.getName ());
        ((ImageView) v.findViewById (R.id.imgIcon)).setImageResource (UiUtils.getSmallIconForItem (folderToShare));
        scrollView.addView (v);

        btnAdressBook.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (final View v) {
                final Intent intent = new Intent (CreateShareByFolderActivity.this, ContactPickerActivity.class);
                // The picker is limited to contacts that have a login, and its result comes back
                // under ADDRESSBOOK_SOURCE_ONLINE.
                intent.putExtra (ContactPickerActivity.CONTACTS_WITH_LOGIN_ONLY, true);
                startActivityForResult (intent, ADDRESSBOOK_SOURCE_ONLINE);
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume ();

        // scroll back to the top
        final ScrollView scroll = (ScrollView) findViewById (R.id.scrollLayout);
        // Each time the screen returns to the foreground, including after the picker closes, the
        // scroll position resets to the top.
        scroll.scrollTo (0, 0);
    }

    @Override
    protected void onDestroy () {
        // The pending request is cancelled before super.onDestroy, so its callbacks do not target
        // an activity that is already torn down.
        if (runningOperation != null) {
            OperationServiceV2.getInstance ().cancelOperation (runningOperation);
            runningOperation = null;
        }
        super.onDestroy ();
    }

    @Override
    public void onConfigurationChanged (final Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
        UiUtils.resizePopupWindow (getWindow (), getApplicationContext ());
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        getSupportMenuInflater ().inflate (R.menu.create_share_menu, menu);
        final MenuItem validItem = menu.findItem (R.id.menu_valid_share);
        validItem.setEnabled (isInternetReachable ());
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        boolean handled = true;
        if (item.getItemId () == R.id.menu_cancel) {
            finish ();
        } else if (item.getItemId () == R.id.menu_valid_share) {
            createShare ();
        } else {
            handled = super.onOptionsItemSelected (item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // Only a confirmed pick with result data adds a token. A cancelled picker leaves the token
        // list unchanged.
        if (requestCode == ADDRESSBOOK_SOURCE_ONLINE && resultCode == RESULT_OK && data != null) {
            final Contact contact = (Contact) data.getSerializableExtra (ContactPickerActivity.RESULT_EXTRA_CONTACT);
            adapter.add (new ContactWrapper (contact));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState (final Bundle outState) {
        super.onSaveInstanceState (outState);
        // The tokens are copied into an ArrayList because a serializable list is needed for the
        // bundle and for the cast on restore in onCreate.
        final ArrayList<ContactWrapper> list = new ArrayList<ContactWrapper> (adapter.getTokens ());
        outState.putSerializable ("tokens", list);
    }

    private void createShare () {
        // A request still pending from an earlier tap is cancelled first, so at most one share
        // request runs at a time.
        if (runningOperation != null) {
            OperationServiceV2.getInstance ().cancelOperation (runningOperation);
            runningOperation = null;
        }
        // Focus is cleared from the token field before its tokens are read.
        tokenEditText.clearFocus ();

        final ShareByFolderParams folderParams = new ShareByFolderParams ();

        final List<ContactWrapper> contactWrappers = adapter.getTokens ();
        // With no recipients, no request is sent. The user sees an alert and the form stays as it
        // is.
        if (contactWrappers.isEmpty ()) {
            UiUtils.showAlertDialog (this, getString (R.string.NO_CONTACT_SPECIFIED));
        } else {
            folderParams.folder = folderToShare;
            folderParams.contacts = contactWrappers.toArray (new ContactWrapper[contactWrappers.size ()]);
            folderParams.notifyaccess = cbNotifyAccess.isChecked ();
            folderParams.notifyme = cbNotifyMe.isChecked ();
            folderParams.read = cbRead.isChecked ();
            folderParams.write = cbWrite.isChecked ();
            folderParams.modify = cbModify.isChecked ();
            folderParams.share = cbShare.isChecked ();
            folderParams.delete = cbDelete.isChecked ();

            runningOperation = OperationServiceV2.getInstance ().createShareByFolder (folderParams,
                    new BaseOperationResultListener<ShareByFolderParams> (this, UiUtils.showLoadingDialog (this)) {

                        @Override
                        public void operationFinished (final Operation operation, final ShareByFolderParams result) {
                            super.operationFinished (operation, result);
                            runningOperation = null;

                            // On success the user gets a short confirmation and the activity
                            // closes without returning a result.
                            Toast.makeText (CreateShareByFolderActivity.this, R.string.SHARE_BY_FOLDER_CREATED,
                                    Toast.LENGTH_SHORT).show ();
                            finish ();
                        }

                        @Override
                        public void operationFailed (final Operation operation,
                                final OperationException operationException) {
                            super.operationFailed (operation, operationException);
                            // After a failure the form and its tokens are kept, so choosing
                            // validate again resends the same choices.
                            runningOperation = null;
                        }
                    });
        }
    }
}
