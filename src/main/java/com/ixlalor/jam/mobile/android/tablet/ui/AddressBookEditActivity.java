/*
 * Hosts the contact-editing fragment in a popup-sized window and turns its callbacks into an
 * activity result. The contact to edit arrives in the EXTRA_CONTACT extra. It is handed to
 * AddressbookEditDetailsFragment, which reports back through AddressBookEditingCallback.
 * Cancelling returns RESULT_CANCELED. Finishing returns RESULT_OK with the edited contact under
 * the same EXTRA_CONTACT key.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookEditDetailsFragment;

public class AddressBookEditActivity extends JamActivity
        implements AddressbookEditDetailsFragment.AddressBookEditingCallback {

    public static final String EXTRA_CONTACT = "contact";

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        UiUtils.resizePopupWindow (getWindow (), getApplicationContext ());

        // If the caller sent no extra, this is null and the fragment is created with a null
        // contact.
        final Contact currentContact = (Contact) getIntent ().getSerializableExtra (EXTRA_CONTACT);

        // create the fragment if needed
        Fragment fragReceiver = getSupportFragmentManager ().findFragmentById (android.R.id.content);
        // After a recreation the fragment manager restores the existing fragment into
        // android.R.id.content. Checking first avoids stacking a second copy on top of it.
        if (fragReceiver == null) {
            fragReceiver = AddressbookEditDetailsFragment.getInstance (currentContact);
            getSupportFragmentManager ().beginTransaction ().add (android.R.id.content, fragReceiver).commit ();
        }

        getSupportActionBar ().setDisplayShowTitleEnabled (false);
    }

    @Override
    public void onConfigurationChanged (final Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
        // The popup size depends on the current display, so it is recomputed when rotation or
        // another configuration change keeps the activity alive.
        UiUtils.resizePopupWindow (getWindow (), getApplicationContext ());
    }

    @Override
    public void contactEditingCancelled () {
        setResult (Activity.RESULT_CANCELED);
        finish ();
    }

    @Override
    public void contactEditingFinished (final Contact contact) {
        // The result uses the same key as the input extra, so callers read the edited contact back
        // with EXTRA_CONTACT.
        setResult (Activity.RESULT_OK, new Intent ().putExtra (EXTRA_CONTACT, contact));
        finish ();
    }

}
