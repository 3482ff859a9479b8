package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ixlalor.jam.mobile.android.tablet.R;

/**
 * Indeterminate "loading" dialog that the user cannot cancel. JamActivity shows it under the tag
 * "progressDialog" while the security policies are checked, and dismisses it when the check ends.
 */
public class ProgressDialogFragment extends SherlockDialogFragment {

    public ProgressDialogFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and touches outside leave it on screen; only dismiss() closes it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.LOADING));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The policy check may end while the activity is stopped, after its state was saved. The
     * dialog holds no state, so it is removed without the state check that would throw then.
     * Removing the fragment closes its dialog.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
