/*
 * Shows the address book list as a popup so the user can pick one contact, which is returned as
 * the activity result. The caller may set CONTACTS_WITH_LOGIN_ONLY to restrict the list. That flag
 * is passed to the AddressbookListFragment declared in the layout, and this activity registers as
 * its picker listener. A selection sets RESULT_OK with the contact under RESULT_EXTRA_CONTACT and
 * closes the picker.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookListFragment;

public class ContactPickerActivity extends JamActivity implements AddressbookListFragment.ContactPickerListener {

    public static final String RESULT_EXTRA_CONTACT = "contact";

    public static final String CONTACTS_WITH_LOGIN_ONLY = "contacts_with_login_only";

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // The window is sized before setContentView, and again on every configuration change.
        resizePopupWindow ();
        setContentView (R.layout.contact_picker);
        setTitle (R.string.SELECT_A_CONTACT);
        final Intent intent = getIntent ();
        final Bundle extras = intent.getExtras ();
        // Defaults to showing every contact. getBoolean also yields false when the extras exist
        // but lack the key.
        boolean filterContactsWithLogin = false;
        if (extras != null) {
            filterContactsWithLogin = extras.getBoolean (CONTACTS_WITH_LOGIN_ONLY);
        }

        // The fragment comes from the inflated layout, so setContentView must run first. Otherwise
        // this lookup returns null and the next call fails.
        final AddressbookListFragment fragment = (AddressbookListFragment) getSupportFragmentManager ()
                .findFragmentById (R.id.fragmentPicker);
        fragment.setPickerListener (this);
        fragment.setFilterContactsWithLoginOnly (filterContactsWithLogin);
    }

    @Override
    public void onContactSelected (final Contact contact) {
        final Intent returnIntent = new Intent ();
        returnIntent.putExtra (RESULT_EXTRA_CONTACT, contact);
        setResult (Activity.RESULT_OK, returnIntent);
        finish ();
    }

    @Override
    public void onConfigurationChanged (final Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
        resizePopupWindow ();
    }

    /**
     * Resize the popup window depending of the device type.
     */
    protected void resizePopupWindow () {
        final Display display = ((WindowManager) getApplicationContext ().getSystemService (Context.WINDOW_SERVICE))
                .getDefaultDisplay ();
        // On tablets the width is the larger of 550dp converted to pixels and half the display
        // width, and the height is 60% of the display height. For example, if 550dp is 825 px on a
        // 1280x800 display, half the width is 640, so the width is 825 and the height is 480.
        // Phones get the full display size and keep the default window background.
        if (!AndroidUtils.isPhoneDevice (getApplicationContext ())) {
            // Tablet device
            // Resize : Use the desired margins
            getWindow ().setLayout (Math.max (UiUtils.getPixelFromDip (550, getApplicationContext ()),
                    (int) (display.getWidth () * 0.5)), (int) (display.getHeight () * 0.6));
            getWindow ().setBackgroundDrawableResource ((R.drawable.dialog_full_holo_light));
        } else {
            // Full screen for phones
            getWindow ().setLayout (display.getWidth (), display.getHeight ());
        }
    }
}
