/*
 * Hosts the profile account editing fragment in a popup-sized window and reports how it ended. The
 * window is resized on creation and again on each configuration change. The fragment is added only
 * when none was restored, so recreation keeps the existing one. The fragment closes the activity
 * through its callback, which sets RESULT_CANCELED or RESULT_OK.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.ProfileAccountEditFragment;

public class ProfileAccountEditActivity extends JamActivity implements
        ProfileAccountEditFragment.ProfileAccountEditingCallback {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resize the popup if necessary
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());

        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new ProfileAccountEditFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // resize the popup if necessary
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());
    }

    @Override
    public void profileAccountEditingCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void profileAccountFinished() {
        setResult(RESULT_OK);
        finish();
    }

}
