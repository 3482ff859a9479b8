/*
 * Customises the shared login dialog with preset values. It pre-fills the workspace and server
 * fields from string resources, removes any editor-action handling on the server field, and turns
 * on the SSL checkbox. All of this happens after the base class has built the view.
 */
package com.ixlalor.jam.mobile.android.tablet.iveco;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;

public class IvecoLoginDialogFragment extends LoginDialogFragment {

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View ret = super.onCreateView (inflater, container, savedInstanceState);

        // The inherited fields are set only after super.onCreateView returns, because the base
        // call is what produces the view these widgets belong to.
        fieldWorkspace.setText (getString (R.string.DEFAULT_WORKSPACE));

        // Passing null removes any editor-action listener the base dialog attached, so the
        // keyboard action key on the server field triggers no custom handling.
        fieldServer.setOnEditorActionListener (null);
        fieldServer.setText (getString (R.string.SERVER_URL));

        cbxUseSLL.setChecked (true);

        return ret;
    }

    /**
     * Delegates unchanged, so authentication failures are handled exactly as in the base dialog.
     */
    @Override
    protected boolean handleAuthenticationFailed (final int codeError) {
        return super.handleAuthenticationFailed (codeError);
    }

}
