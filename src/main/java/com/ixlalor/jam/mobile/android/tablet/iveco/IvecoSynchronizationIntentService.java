/*
 * Registers the sync service under its own simple class name, which becomes the IntentService
 * worker name.
 */
package com.ixlalor.jam.mobile.android.tablet.iveco;

import com.ixlalor.jam.mobile.android.tablet.SynchronizationIntentService;

public class IvecoSynchronizationIntentService extends SynchronizationIntentService {

    public IvecoSynchronizationIntentService () {
        super (IvecoSynchronizationIntentService.class.getSimpleName ());
    }

}
