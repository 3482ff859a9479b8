package com.ixlalor.jam.mobile.android;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixlalor.jam.mobile.android.tablet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Test helper: starts the app as Android does (the manifest's launcher activity, in the
 * application the manifest names) and drives its screens as a user would, against the stand-in.
 */
public class AppDriver {

    public final StubServer server;
    public ActivityController<? extends Activity> controller;

    public AppDriver(StubServer server) {
        this.server = server;
    }

    /**
     * @return the launcher activity, started and resumed
     */
    @SuppressWarnings("unchecked")
    public FragmentActivity launch() throws Exception {
        AppTestSupport.hostServices();
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(
                app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
        controller = Robolectric.buildActivity(type, main).setup();
        idle();
        return activity();
    }

    /**
     * Ends a test: the launched screen is destroyed, the stand-in stopped, and the app's
     * singletons set back.
     */
    public void close() throws Exception {
        if (controller != null && !activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
        AppTestSupport.resetSingletons();
    }

    /**
     * Recreates the screen from its saved state, as when the tablet is turned. Not the host's
     * recreate, which resumes the new screen twice: its second policy check could still be running
     * at the next turn.
     */
    public FragmentActivity turn() {
        Activity turned = controller.get();
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(turned.getClass(), turned.getIntent()).setup(state);
        idle();
        return activity();
    }

    public FragmentActivity activity() {
        return (FragmentActivity) controller.get();
    }

    /**
     * Logs in through the login dialog, and waits for the app to be set up.
     */
    public void logIn(String login, String password, String workspace) {
        submitLogin(login, password, workspace);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity().getSupportFragmentManager().findFragmentByTag("loginDialog") == null;
            }
        });
        idle();
    }

    /**
     * Fills the login dialog with the stand-in's address (plain HTTP) and the given account, then
     * taps the login button.
     */
    public void submitLogin(String login, String password, String workspace) {
        View form = dialogView("loginDialog");
        ((EditText) form.findViewById(R.id.editTxtLogin)).setText(login);
        ((EditText) form.findViewById(R.id.editTxtPassword)).setText(password);
        ((EditText) form.findViewById(R.id.editTxtWorkspace)).setText(workspace);
        pointAtServer(false);
        form.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Types the stand-in's address in the login form's server field, on its HTTPS port when
     * asked.
     */
    public void pointAtServer(boolean https) {
        View form = dialogView("loginDialog");
        ((CheckBox) form.findViewById(R.id.checkBoxOptions)).setChecked(true);
        int port = https ? server.httpsPort() : server.httpPort();
        ((EditText) form.findViewById(R.id.editTxtServer)).setText("127.0.0.1:" + port);
        ((CheckBox) form.findViewById(R.id.useSSL)).setChecked(https);
        ShadowLooper.idleMainLooper();
    }

    public View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            fail("no dialog " + tag);
        }
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * Runs the main looper until the app's background work is over: the operation queue, the
     * policy check and its progress dialog.
     */
    public void idle() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity().getSupportFragmentManager().findFragmentByTag("progressDialog") == null;
            }
        });
    }

    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
                // The app's clock goes on as the real one does, so that its animations end.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("the app did not get there in 20 s");
    }

    /**
     * Saves what the user sees: the activity's window, and the dialog of the given tag drawn over
     * it where its window stands.
     */
    public void screenshot(File file, String dialogTag) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogTag != null) {
            Dialog dialog = ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(dialogTag))
                    .getDialog();
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawARGB((int) (attributes.dimAmount * 255), 0, 0, 0);
            }
            // Dialog windows stand in the middle of the screen.
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
