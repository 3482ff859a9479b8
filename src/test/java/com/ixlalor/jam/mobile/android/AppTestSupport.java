package com.ixlalor.jam.mobile.android;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.FrameLayout;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.net.BackgroundOperationServicev2;
import com.ixlalor.jam.mobile.android.tablet.common.PostOffice;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test helper: Robolectric keeps one class loader for every test of a run, so the process-wide
 * singletons of the app are set back to their first state after each test, as in a new process;
 * and the host is told which binder a bound service gives, as Android does.
 */
public final class AppTestSupport {

    private static final String[][] SINGLETONS = {
            { "com.ixlalor.jam.mobile.android.rest.common.Configuration", "SERVER_URL" },
            { "com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor", "instance" },
            { "com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2", "instance" },
            { "com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService", "instance" },
            { "com.ixlalor.jam.mobile.android.rest.dao.DAOFactory", "itemDAO" },
            { "com.ixlalor.jam.mobile.android.rest.dao.DAOFactory", "userDAO" },
            { "com.ixlalor.jam.mobile.android.rest.dao.DAOFactory", "sharingDAO" },
            { "com.ixlalor.jam.mobile.android.rest.dao.DAOFactory", "contactDAO" },
            { "com.ixlalor.jam.mobile.android.rest.dao.DAOFactory", "storageInformationDAO" },
            { "com.ixlalor.jam.mobile.android.rest.common.LocalBroadcastManager", "instance" },
            { "com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager", "instance" },
            { "com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager", "instance" },
            { "com.ixlalor.jam.mobile.android.rest.security.KeysHolder", "instance" },
            { "android.support.v4.content.LocalBroadcastManager", "mInstance" }, };

    private AppTestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The activities of a test may still listen to the process-wide post office.
        Field postOffice = JamActivity.class.getDeclaredField("postOffice");
        postOffice.setAccessible(true);
        postOffice.set(null, new PostOffice());
        // Each application the tests create sets its crash handler over the one before.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // An animation still running at the end of a test keeps the main thread's animation
        // handler waiting for a frame of a past test, and the next test's animations never run.
        ((ThreadLocal<?>) Class.forName("android.animation.AnimationHandler").getField("sAnimatorHandler").get(null))
                .remove();
    }

    /**
     * Binding the background transfer service gives its own binder.
     */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackgroundOperationServicev2.class);
        BackgroundOperationServicev2 service = Robolectric.buildService(BackgroundOperationServicev2.class, intent)
                .create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundOperationServicev2.class), service.onBind(intent));
    }

    /**
     * Taps the Cancel button of a transfer notification: its intent reaches the service the app is
     * bound to, as Android delivers it.
     */
    public static void cancelTransfer(Notification notification) {
        Application app = RuntimeEnvironment.getApplication();
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btnCancel).performClick();
        Intent cancel;
        do {
            cancel = Shadows.shadowOf(app).getNextStartedService();
        } while (cancel.getAction() == null);
        BackgroundOperationServicev2[] service = new BackgroundOperationServicev2[1];
        app.bindService(new Intent(app, BackgroundOperationServicev2.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((BackgroundOperationServicev2.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppDriver.waitFor(() -> service[0] != null);
        service[0].onStartCommand(cancel, 0, 1);
    }

    /**
     * @return the application, with the configuration loaded as the app's first screen does
     */
    public static Context startConfiguration() throws Exception {
        hostServices();
        Context context = RuntimeEnvironment.getApplication();
        Configuration.checkConfiguration(context);
        return context;
    }
}
