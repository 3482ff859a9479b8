package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Allow the user to build it's own method to dismiss the dialog. The default {@link #dismiss()} is
 * not called when {@link #setStayOpen(boolean)} is set to true.
 */
public class OpenAlertDialog extends AlertDialog {

    /**
     * While true, every dismiss() call is ignored, including the ones the dialog buttons make.
     */
    private boolean stayOpen;

    public OpenAlertDialog(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismiss() {
        // To close a dialog kept open, call setStayOpen(false) first, then dismiss().
        if (!stayOpen) {
            super.dismiss();
        }

    }

    public void setStayOpen(boolean value) {
        stayOpen = value;
    }

    public boolean isStayOpen() {
        return stayOpen;
    }
}
