/*
 * Hosts one fragment, named by class in the launching intent, inside a window sized like a dialog.
 * onCreate sizes the window from intent extras or from the display and applies a dialog
 * background. It then calls the superclass and adds the fragment to the content view when none is
 * there yet.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.WindowManager;

import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;

/**
 * <p>
 * JamDialogActivity is a simple container class to present fragments as dialog.
 * </p>
 */
public class JamDialogActivity extends JamActivity {

    /**
     * Holds the Fragment subclass itself as a Serializable Class object. onCreate instantiates it
     * by name, so launching intents must carry it.
     */
    public static final String EXTRA_FRAGMENT_CLASS = "EXTRA_FRAGMENT_CLASS";
    /**
     * Optional Bundle handed to the fragment as its arguments.
     */
    public static final String EXTRA_FRAGMENT_ARGS = "EXTRA_FRAGMENT_ARGS";
    public static final String EXTRA_WINDOW_WIDTH = "EXTRA_WINDOW_WIDTH";
    public static final String EXTRA_WINDOW_HEIGH = "EXTRA_WINDOW_HEIGH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Set the width size
        int width = intent.getIntExtra(EXTRA_WINDOW_WIDTH, -1);
        // An absent width reads as -1; that and 0 both fall through to the default size.
        if (width > 0) {
            // Height defaults to 500 when only a width is supplied.
            int heigth = intent.getIntExtra(EXTRA_WINDOW_HEIGH, 500);
            getWindow().setLayout(width, heigth);
        }
        else {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = 700;
            // Fallback height is 80% of the display height, truncated: a display 1000 pixels tall
            // gives 800.
            int heigth = (int) (display.getHeight() * 0.8);
            getWindow().setLayout(width, heigth);
        }

        // Set the background
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
        super.onCreate(savedInstanceState);

        // Add the fragment to the root view this activity
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // After recreation the fragment manager restores the earlier fragment into the content
        // container, so a new one is created only when none is found.
        if (fragment == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) intent
                    .getSerializableExtra(EXTRA_FRAGMENT_CLASS);
            fragment = Fragment.instantiate(this, fragmentClass.getName(),
                    intent.getBundleExtra(EXTRA_FRAGMENT_ARGS));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
