/*
 * Shows one item full screen: image items go into a gallery fragment built from the folder and
 * item list passed with the intent, audio and video items into a video preview fragment, and any
 * other content type makes onCreate throw. The action bar floats over the content and is shown or
 * hidden together with the fragment's own controls. Showing restarts a five-second timer whose
 * runnable hides them again. Every touch goes first through a gesture detector in
 * dispatchTouchEvent: single taps choose between keeping and hiding the controls, and other finger
 * releases restart the timer.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.PhotoGalleryFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.PreviewFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.VideoPreviewFragment;

import java.util.ArrayList;

public class PreviewItemActivity extends JamActivity {

    /** Delay before UI interfaces "dim out". */
    private static final int DIM_INTERFACE_DELAY = 5000;

    /**
     * Receives every touch from dispatchTouchEvent; its listener reacts only to confirmed single
     * taps.
     */
    private GestureDetector gestureDetector;

    /** Displayed preview fragment. */
    private PreviewFragment previewFragment;

    /**
     * Created in onCreate and used only to post and cancel dimInterfaceRunnable; every post is
     * preceded by a removeCallbacks, so at most one hide is pending.
     */
    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be requested before setContentView; in overlay mode the action bar is drawn over
        // the content, so hiding it does not resize the preview.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.empty);

        gestureDetector = new GestureDetector(this, gestureListener);
        handler = new Handler();

        final Intent intent = getIntent();
        final Item item = (Item) intent.getSerializableExtra("item");

        // On recreation the fragment manager restores the previous preview, so a new fragment is
        // built only when none is found; otherwise a second one would replace it.
        previewFragment = (PreviewFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if (previewFragment == null) {
            if (isImage(item)) {
                setImageGalleryView(item, intent);
            } else if (isAudioVideo(item)) {
                setAudioVideoPreviewView(item, intent);
            } else {
                // Reached for content types such as "application/pdf"; callers can test
                // isItemPreviewAvailable first to avoid this exception.
                throw new IllegalArgumentException("The item " + item.getName() + " with type "
                        + item.getContentType() + " isn't supported");
            }
        }

        // set action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A semi-transparent colour lets the preview stay visible beneath the overlaid bar.
        actionBar.setBackgroundDrawable(this.getResources().getDrawable(
                R.color.dark_background_transparent));
    }

    @Override
    public void onConnectivityChanged(final boolean isReachable) {
        super.onConnectivityChanged(isReachable);

        final PreviewFragment previewFragment = getPreviewFragment();
        // The local shadows the field and is looked up again because the fragment on screen may
        // differ from the one built in onCreate; it is forwarded only when its class implements
        // JamEventHandler.
        if (previewFragment != null && JamEventHandler.class.isAssignableFrom(previewFragment.getClass())) {
            previewFragment.onConnectivityChanged(isReachable);
        }
    }

    /** The preview on screen: the one built in onCreate, or the video the gallery plays in its place. */
    private PreviewFragment getPreviewFragment() {
        return (PreviewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Set audio/video preview fragment
     * 
     * @param item
     * @param intent
     */
    private void setAudioVideoPreviewView(final Item item, final Intent intent) {
        previewFragment = VideoPreviewFragment.newInstance(item);

        // Replace content with fragment.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, previewFragment);
        ft.commit();
    }

    /**
     * Set gallery fragment
     * 
     * @param item
     * @param intent
     */
    @SuppressWarnings("unchecked")
    private void setImageGalleryView(final Item item, final Intent intent) {
        final Item folder = (Item) intent.getSerializableExtra("folder");
        final ArrayList<Item> itemList = (ArrayList<Item>) intent
                .getSerializableExtra("itemList");

        previewFragment = PhotoGalleryFragment.newInstance(item, folder, itemList);

        // Replace content with fragment.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, previewFragment);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground shows the controls and starts a new five-second countdown.
        showInterface();
    }

    @Override
    protected void onPause() {
        // Any pending hide is dropped so it cannot fire while the activity is in the background.
        super.onPause();
        // clear last timer
        handler.removeCallbacks(dimInterfaceRunnable);

        // With storage encryption on, the small and medium cached thumbnails are deleted each time
        // the activity leaves the foreground.
        if (JamStorageManager.getInstance().isEncryptionEnabled()) {
            // Clear cached thumbnails
            JamStorageManager.getInstance().clearThumbnails(
                    Configuration.ThumbnailSize.SMALL);
            JamStorageManager.getInstance().clearThumbnails(
                    Configuration.ThumbnailSize.MEDIUM);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The home/up button simply closes this screen and returns to whatever launched it.
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // While the bar is visible, a tap in a band from the top down to bar height plus 40
            // pixels, or on the fragment's own controls, keeps everything shown and restarts the
            // timer. Any other tap hides everything at once. Example: with a 48-pixel bar, a tap
            // at y=70 is below 88 and keeps the interface. While the bar is hidden, any tap shows
            // it.
            if (getSupportActionBar().isShowing()) {
                // check if over action bar
                if (e.getY() < (getSupportActionBar().getHeight() + 40)) {
                    showInterface();
                } else if (getPreviewFragment().isTouchOverUI((int) e.getX(), (int) e.getY())) {
                    // tap on preview interface
                    showInterface();
                } else {
                    handler.removeCallbacks(dimInterfaceRunnable);
                    hideInterface();
                }
            } else {
                showInterface();
            }
            // Returning true marks the tap as handled by the detector.
            return true;
        }
    };

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // When the detector reports the event as unhandled, a finger release restarts the timer,
        // so the interface hides five seconds after the last such release; the event is always
        // passed on to super so the fragment's views still get it.
        boolean result = gestureDetector.onTouchEvent(event);
        if (!result) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // nothing
                break;
            // released
            case MotionEvent.ACTION_UP:
                // start timer
                handler.removeCallbacks(dimInterfaceRunnable);
                handler.postDelayed(dimInterfaceRunnable, DIM_INTERFACE_DELAY);
                break;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /** Show all overlaid interfaces. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showInterface() {
        handler.removeCallbacks(dimInterfaceRunnable);

        // On Honeycomb and later the system bars are shown again; on older versions only
        // ActionBarSherlock's own bar is involved, and its show/hide animation is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar instanceof ActionBarImpl) {
                // disable animation
                ((ActionBarImpl) actionBar).setShowHideAnimationEnabled(false);
            }
        }

        getSupportActionBar().show();

        getPreviewFragment().showPreviewInterface();

        // Each call restarts the five-second countdown to hideInterface.
        handler.postDelayed(dimInterfaceRunnable, DIM_INTERFACE_DELAY);
    }

    /** Hide all overlaid interfaces. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void hideInterface() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Low-profile mode dims the system navigation controls instead of removing them.
            findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // The pending timer is not cancelled here; the tap path cancels it before calling this
        // method.
        getSupportActionBar().hide();

        getPreviewFragment().hidePreviewInterface();
    }

    /** {@link Runnable} that fires to dim the interface. */
    private Runnable dimInterfaceRunnable = new Runnable() {
        public void run() {
            hideInterface();
        }
    };

    /**
     * Check if item can be previewed
     * 
     * @param i
     *            Item to check
     * @return true if item can be preview
     */
    public static boolean isItemPreviewAvailable(final Item i) {
        // Accepts exactly the content types onCreate handles, so an item that passes will not hit
        // the exception there.
        return isImage(i) || isAudioVideo(i);
    }

    /**
     * Check if the item content type is audio or video
     * 
     * @param i
     * @return true if audio or video content
     */
    private static boolean isAudioVideo(final Item i) {
        // Prefix match on the MIME type: "video/mp4" and "audio/mpeg" match, while "Video/mp4"
        // does not, because startsWith is case sensitive.
        return i.getContentType().startsWith("audio") || i.getContentType().startsWith("video");
    }

    /**
     * Check if the item content type is image
     * 
     * @param i
     * @return true is image content type
     */
    private static boolean isImage(final Item i) {
        // For example, "image/png" and "image/jpeg" match.
        return i.getContentType().startsWith("image");
    }
}
