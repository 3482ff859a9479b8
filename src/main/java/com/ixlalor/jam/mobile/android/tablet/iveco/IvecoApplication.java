/*
 * Plugs the Iveco variant into the shared JamApplication base by overriding its three factory
 * hooks. They supply GlobalActivity as the home screen, a fresh IvecoLoginDialogFragment on each
 * call, and IvecoSynchronizationIntentService as the sync service class.
 */
package com.ixlalor.jam.mobile.android.tablet.iveco;

import android.app.Activity;

import com.ixlalor.jam.mobile.android.tablet.JamApplication;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationIntentService;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.LoginDialogFragment;

public class IvecoApplication extends JamApplication {

    @Override
    public Class<? extends Activity> getHomeActivityClass () {
        return GlobalActivity.class;
    }

    @Override
    public LoginDialogFragment getLoginDialogFragment () {
        return new IvecoLoginDialogFragment ();
    }

    @Override
    public Class<? extends SynchronizationIntentService> getSynchronizationService () {
        return IvecoSynchronizationIntentService.class;
    }

}
